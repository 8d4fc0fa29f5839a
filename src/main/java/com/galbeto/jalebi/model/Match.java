/*
 * Holds one entry of the matches list. Every value arrives as a string, and only the unread flag
 * is converted.
 */
package com.galbeto.jalebi.model;

/**
 * A match of the user, as the Matches list shows it
 */

public class Match {

    private String matchName;
    private String matchID;
    private String date;
    private String imageURL;
    private String receiver_id;
    private String unread;

    public Match(String matchName, String matchID, String date, String imageURL, String receiver_id, String unread) {
        this.matchName = matchName;
        this.matchID = matchID;
        this.date = date;
        this.imageURL = imageURL;
        this.receiver_id = receiver_id;
        this.unread = unread;
    }

    public String getMatchName() {
        return matchName;
    }

    public String getMatchID() {
        return matchID;
    }

    public String getDate() {
        return date;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getReceiver_id() {
        return receiver_id;
    }

    /**
     * Only the text "true", in any letter case, counts as unread; "1", "yes" or "" all give false.
     */
    public boolean isUnread() {
        return unread.equalsIgnoreCase("true");
    }
}

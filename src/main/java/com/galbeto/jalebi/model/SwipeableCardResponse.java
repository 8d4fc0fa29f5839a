/*
 * Fields are named after the server's JSON keys and have no setters. Success, Match and the
 * premium status are booleans, while the two counts stay strings.
 */
package com.galbeto.jalebi.model;

/**
 * The server's answer to a like or a pass
 */

public class SwipeableCardResponse {

    private boolean Success;
    private boolean Match;
    private boolean has_premium_j;
    private String count;
    private String premium_count;

    public boolean getSuccess() {
        return Success;
    }

    public boolean getMatch() {
        return Match;
    }

    public boolean getHas_premium_j() {
        return has_premium_j;
    }

    public String getCount() {
        return count;
    }

    public String getPremium_count() {
        return premium_count;
    }
}

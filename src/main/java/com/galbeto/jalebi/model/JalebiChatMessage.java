/*
 * Holds sender, receiver, text and time, all set once in the constructor.
 */
package com.galbeto.jalebi.model;

/**
 * A message of a chat; it knows whether the user sent it
 */

public class JalebiChatMessage {

    private String senderID;
    private String sender;
    private String receiver;
    private String message;
    private String timestamp;

    public JalebiChatMessage(String senderID, String sender, String receiver, String message, String timestamp) {
        this.senderID = senderID;
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.timestamp = timestamp;
    }

    /**
     * True when senderID equals sender; for example, a senderID of "12" with a sender of "12"
     * counts as the user's own message.
     */
    public boolean isOwnMessage() {
        return senderID.equals(sender);
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timestamp;
    }
}

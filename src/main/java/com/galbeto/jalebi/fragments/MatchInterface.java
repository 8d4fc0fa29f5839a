/*
 * Callback that passes a matched profile's image URL as a String.
 */
package com.galbeto.jalebi.fragments;

public interface MatchInterface {

    void match(String matchImageUrl);

}

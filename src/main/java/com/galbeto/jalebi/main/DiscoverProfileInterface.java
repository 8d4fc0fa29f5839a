/*
 * Host callback; SecondaryActivity implements it by disabling its like and pass buttons.
 */
package com.galbeto.jalebi.main;

public interface DiscoverProfileInterface {
    void alreadyMatched();
}

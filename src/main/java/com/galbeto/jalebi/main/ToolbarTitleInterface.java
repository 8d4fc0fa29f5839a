/*
 * Callbacks fragments call on their host activity: change the toolbar title or ask for the store.
 */
package com.galbeto.jalebi.main;

public interface ToolbarTitleInterface {
    void titleChanged(String newTitle);
    void showStoreDialog();
}

package com.galbeto.jalebi.model;

/**
 * Simple dialog interface for positive and negative button click listeners
 */

public interface AlertDialogInterface {
    void onPositiveClick();
    void onNegativeClick();
}

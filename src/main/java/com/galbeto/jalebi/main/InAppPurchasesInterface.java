/*
 * Entry points for buying the three jalebi packs; MainActivity starts a billing flow for each.
 */
package com.galbeto.jalebi.main;

public interface InAppPurchasesInterface {
    void jalebi30();
    void jalebi100();
    void jalebi300();
}

package com.lanberio;

/**
 * Callback for the user's answer to an upgrade offer.
 *
 */
public interface UpgradeListener {

    /** the user chose to upgrade immediately */
    public void onUpgradeNow();

    /** the user declined the upgrade */
    public void onUpgradeDeclined();

    /** the user opted to upgrade later */
    public void onUpgradeLater();
}

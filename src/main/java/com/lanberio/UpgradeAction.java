package com.lanberio;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;

/**
 * Performs the app upgrade by handing the upgrade URL to the handset and
 * exiting the app.
 */
final class UpgradeAction implements UpgradeListener {

    /** url to upgrade from */
    private String upgradeUrl = null;
    /** the midlet to exit when the upgrade starts. */
    private AccountSettings midlet = null;

    /** construct the upgrade action for the given URL. */
    public UpgradeAction(String upgradeUrl, AccountSettings myApp,
     String thisVersion) {
        super();

        this.upgradeUrl = upgradeUrl;
        midlet = myApp;
    }

    /**
     * command listener.
     *
     */
    public final void onUpgradeNow() {
        // perform the upgrade!
        performUpgrade();
    }

    /**
     * command listener.
     *
     */
    public final void onUpgradeDeclined() {
        // log the rejected upgrade
        Logger.warning("UpgradeAction:onNo: user does not wish to upgrade " +
            "now.");
    }

    /**
     * command listener.
     *
     */
    public final void onUpgradeLater() {
        // perform the upgrade!
        performUpgrade();
    }

    /**
     * set the given web-address as the exit URI and then exit the app, so
     * that the handset launches that URI to upgrade the app.
     */
    private void performUpgrade() {
        // Catching Throwable also covers handsets where this exit-URI class is absent. The app
        // then keeps running without upgrading. It exits only after the URI is set, so the handset
        // opens it once the app is gone. onUpgradeNow and onUpgradeLater both come here.
        try {
            // set the uri for the app-mgr to launch upon exit of this app-
            // instance
            com.sprintpcs.util.System.setExitURI(upgradeUrl);
        } catch (Throwable thr) {
            // unable to set the exit URI! Give up!
            Logger.error("UpgradeAction:performUpgrade: failed to perform " +
                "upgrade! upgradeURL=" + upgradeUrl + ", ex=" + thr);
            // nothing else to do. carry on.
            return;
        }

        // the exit URI is set, the upgrade starts once the app exits.
        Logger.verbose("UpgradeAction:performUpgrade: upgrade initiated, " +
            "exiting app.");

        // perform a proper app-exit.
        midlet.exit();
    }

}

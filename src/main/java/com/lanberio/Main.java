package com.lanberio;

import com.lanberio.account.AccountSettings;
import com.lanberio.ui.controls.ConfirmAlert;

/**
 * The MIDlet the JAD names. It starts the application off the UI thread behind the splash, and
 * takes the start steps that only this package may take.
 */
public final class Main extends AccountSettings {

    private boolean started = false;

    /**
     * First call: splash, then the start sequence. Later calls resume.
     */
    protected final void startApp() {
        if (started) {
            return;
        }
        started = true;
        Navigator.setMidlet(this);
        Navigator.showSplashImage();
        new Thread(new StartTask(this)).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (!stopped) {
            new StopTask(this).run();
        }
    }

    /**
     * Exit from a menu: the stop sequence.
     */
    public final void exit() {
        new Thread(new StopTask(this)).start();
    }

    protected final void startScreens() {
        charset = SystemUtils.determineStringEncodeType();
        Navigator.createScreens();
        new PowerSaveScreen(this);
        new Thread(new ProbeTask(this)).start();
    }

    /**
     * Asks whether to upgrade from the given URL.
     */
    public final void offerUpgrade(String url) {
        new ConfirmAlert(Navigator.display, "Upgrade", "A new version is available. Upgrade now?", 1,
            new UpgradeAction(url, this, appVersion), Navigator.display.getCurrent());
    }
}

package com.lanberio.ui.controls;

import java.util.TimerTask;

/**
 * Runs on the Timer thread when the splash timeout elapses and dismisses the splash screen.
 */
final class SplashTimerTask extends TimerTask {
   private final SplashScreen theMenu;

   SplashTimerTask(SplashScreen splashScreen) {
      theMenu = splashScreen;
   }

   public final void run () {
      theMenu.startPopupTask ();
   }
}

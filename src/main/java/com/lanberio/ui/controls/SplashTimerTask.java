/*
 * A timer task that dismisses its splash screen when the scheduled timeout fires, running on the
 * timer's background thread.
 */
package com.lanberio.ui.controls;

import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {
   private final SplashScreen splashScreen;

   SplashTimerTask(SplashScreen splashScreen) {
      this.splashScreen = splashScreen;
   }

   public final void run () {
      splashScreen.dismiss ();
   }
}

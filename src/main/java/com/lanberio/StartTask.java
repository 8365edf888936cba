/*
 * Calls AccountSettings.start with the settings given at construction, so the start step can run
 * wherever a Runnable is accepted.
 */
package com.lanberio;

import com.lanberio.account.AccountSettings;

final class StartTask implements Runnable {

  private final AccountSettings settings ;
  
  StartTask( AccountSettings settings ) {
    super();
    this.settings = settings ;
  }

  public final void run() {
    AccountSettings.start( settings );
  }

}

/*
 * Calls AccountSettings.stop with the settings given at construction, so the stop step can run
 * wherever a Runnable is accepted.
 */
package com.lanberio;

import com.lanberio.account.AccountSettings;

final class StopTask implements Runnable {

  private final AccountSettings settings ;
  
  StopTask( AccountSettings settings ) {
    super();
    this.settings = settings ; 
  }

  public final void run() {
    AccountSettings.stop( settings );
  }

}

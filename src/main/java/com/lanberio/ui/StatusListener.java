/*
 * Callback for screens that report a busy state, status text and errors.
 */
package com.lanberio.ui;

public interface StatusListener
{
	void setBusy(boolean busy);
	void resetStatus();
    void showStatus(String msg);
    void showError(String msg);	
}

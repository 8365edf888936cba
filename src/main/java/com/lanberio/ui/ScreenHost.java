package com.lanberio.ui;

/**
 * A screen owner that FolderPickerScreen hands control back to when it is done.
 */
public interface ScreenHost {

    /**
     * Goes on from where the host left off.
     */
    public void proceed();
}

/*
 * Waiter whose await() loads the remote music store when that store holds no songs, and logs an
 * error whenever no load succeeded. getMessages() returns the fixed step labels and isWaiting()
 * always reports false. The static restoring flag is read and written only through its accessors.
 */
package com.lanberio.photo;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.ui.Waiter;
import com.lanberio.util.Logger;

public final class DbRestorePopup implements Waiter {
    private static boolean restoring = false;
    public static final String[] steps = new String[]{"Restoring", "Music", "Database"};

    public DbRestorePopup(AccountSettings app) {
    }

    public final String[] getMessages() {
        return steps;
    }

    public final boolean isWaiting() {
        return false;
    }

    public final void wake() {
    }

    public final void await() {
        boolean restored = false;

        try {
            if(DataStoreManager.getRemoteStore(false).getSongCount() == 0) {
                restored = DataStoreManager.getRemoteStore(false).load();
            }
        } catch (Throwable e) {
            Logger.debug("DbRestorePopup:run:" + e.getClass().getName());
        }

        // restored stays false if the store already had songs, if load() returned false or if
        // either call threw, so each of those cases logs this error.
        if(!restored) {
            Logger.error("DbRestorePopup:run: can\'t restore remote database");
        }

    }

    public static boolean isRestoring() {
        return restoring;
    }

    public static void setRestoring(boolean restoring) {
        DbRestorePopup.restoring = restoring;
    }
}

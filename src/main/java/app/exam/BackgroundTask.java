/*
 * Runnable that runs an immediate sync with the stored context when kind is 0 or 1; any other kind
 * returns without doing anything.
 */
package app.exam;

import android.content.Context;

import app.sync.SyncManager;

/**
 * Runnable whose behaviour is picked by kind: 0 and 1 sync.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Context context;

    public BackgroundTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both known kinds reach the same sync call.
        switch (this.kind) {
            case 0:
                SyncManager.syncNow(this.context);
                return;
            case 1:
                SyncManager.syncNow(this.context);
                return;
        }
    }
}

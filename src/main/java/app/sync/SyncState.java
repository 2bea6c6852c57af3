package app.sync;

/** Value of {@link SyncManager#syncState}: whether a sync is running. */
public final class SyncState {
    public final boolean syncing;

    public SyncState(boolean syncing) {
        this.syncing = syncing;
    }
}

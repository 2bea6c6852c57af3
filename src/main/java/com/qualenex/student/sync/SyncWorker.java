/*
 * Runs one background sync pass through SyncManager, but only when the active network is Wi-Fi or
 * Ethernet, and maps the outcome to a WorkManager result.
 */
package com.qualenex.student.sync;

import network.NetworkState;
import app.sync.SyncManager;

import android.content.Context;
import android.net.NetworkCapabilities;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncWorker extends Worker {
    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        final Context ctx = getApplicationContext();
        int networkType = NetworkState.typeOf(SyncManager.activeNetwork(ctx));
        boolean active = networkType == NetworkCapabilities.TRANSPORT_WIFI || networkType == NetworkCapabilities.TRANSPORT_ETHERNET;

        if (!active) {
           // Any other transport, or no network, marks this run as failed, which WorkManager does
           // not retry.
           return Result.failure();
        }

        // A failed sync retries.
        if (SyncManager.syncNow(ctx)) {
            return Result.success();
        }
        // Retry for the first 20 runs, then report success
        if (getRunAttemptCount() < 20) {
           return Result.retry();
        } else {
           return Result.success();
        }
    }
}

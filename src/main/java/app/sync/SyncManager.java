package app.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.client.ApiClientFactory;
import app.data.ExamDatabase;
import app.session.ServerClock;
import app.session.SessionStore;
import app.session.TimeFormat;

import com.qualenex.student.net.ApiModels;
import com.qualenex.student.net.ExamApi;
import com.qualenex.student.sync.SyncWorker;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/** Sync with the student backend: run now, or through WorkManager. */
public final class SyncManager {
    /** Posts syncing true when a sync starts and false when it ends. */
    public static final MutableLiveData<SyncState> syncState = new MutableLiveData<>();

    /**
     * Blocking. Uploads the SUBMITTED attempts and stores each outcome, then stores the exams and
     * results. True when all of it went through and the last-sync time was kept.
     */
    public static synchronized boolean syncNow(Context context) {
        syncState.postValue(new SyncState(true));
        try {
            return sync(context);
        } finally {
            syncState.postValue(new SyncState(false));
        }
    }

    public static boolean sync(Context context) {
        SessionStore session = SessionStore.getInstance(context);
        if (!session.isLoggedIn()) return false;
        long studentId = session.getStudentId();
        ExamDatabase db = ExamDatabase.getInstance(context);
        ExamApi api = ApiClientFactory.create(context);
        try {
            List<ApiModels.SubmitAttemptDto> attempts = db.submittedAttempts(studentId, session.getDeviceId());
            if (!attempts.isEmpty()) {
                Response<ApiModels.SyncResponse> uploaded = api.syncAttempts(new ApiModels.SyncRequest(attempts)).execute();
                if (!succeeded(uploaded, session)) return false;
                for (ApiModels.SyncItemResult item : uploaded.body().results) {
                    // DUPLICATE means the server already holds this attempt.
                    boolean accepted = "ACCEPTED".equals(item.status) || "DUPLICATE".equals(item.status);
                    if (accepted || "REJECTED".equals(item.status)) db.recordUpload(item.clientAttemptId, accepted, item.message);
                }
            }
            Response<ApiModels.ExamListResponse> exams = api.fetchExams().execute();
            if (!succeeded(exams, session)) return false;
            if (exams.body().serverTime != null) ServerClock.updateServerTime(TimeFormat.parse(exams.body().serverTime));
            db.storeExams(studentId, exams.body().exams);
            Response<ApiModels.ResultListResponse> results = api.fetchResults().execute();
            if (!succeeded(results, session)) return false;
            db.storeResults(studentId, results.body().results);
        } catch (IOException e) {
            return false;
        }
        session.setLastSync(System.currentTimeMillis()); // device time, as TimeFormat.timeAgo reads it
        session.setSubscriptionInactive(false);
        return true;
    }

    /** A 401 asks for a new sign-in and a 402 marks the subscription inactive. */
    public static boolean succeeded(Response<?> response, SessionStore session) {
        if (response.code() == 401) {
            session.prefs.edit().putBoolean("needs_reauth", true).apply();
        } else if (response.code() == 402) {
            session.setSubscriptionInactive(true);
        }
        return response.isSuccessful() && response.body() != null;
    }

    public static Constraints networkConstraint() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** Periodic sync; an already scheduled one is kept. */
    public static void scheduleSync(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(networkConstraint()).build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("sync-periodic", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * One sync once a network is there. changed (new data to upload) replaces a pending or running
     * request; otherwise a pending one is kept.
     */
    public static void requestSync(Context context, boolean changed) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(networkConstraint()).build();
        WorkManager.getInstance(context).enqueueUniqueWork("sync-now",
                changed ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    /** Capabilities of the active network, or null with none. */
    public static NetworkCapabilities activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        return network == null ? null : manager.getNetworkCapabilities(network);
    }
}

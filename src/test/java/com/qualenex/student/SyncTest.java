/*
 * Checks SyncManager.syncNow and SyncWorker against StudentBackend: uploading attempts, accepting
 * or rejecting them, downloading exams again, storing results and recording the last-sync time. It
 * also covers how a refused sync is handled (inactive subscription or expired token) and how the
 * worker ends with and without a network. Attempts are written straight into the app's database
 * and then synced. Each test starts with asha signed in and synced over Wi-Fi.
 */
package com.qualenex.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkCapabilities;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.data.AttemptRecord;
import app.data.ExamDatabase;
import app.sync.SyncManager;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StudentBackend;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    final Context context = RuntimeEnvironment.getApplication();
    StudentBackend backend;
    /**
     * The app's database singleton, fetched after TestApp.start has reset it.
     */
    ExamDatabase db;

    @Before public void setUp() throws Exception {
        backend = TestApp.start();
        TestApp.network(NetworkCapabilities.TRANSPORT_WIFI);
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        // Asha is signed in and synced, so exams 101 and 103 and their questions are on the phone
        // before any attempt is written.
        TestApp.signIn(backend, "asha", "asha@2024");
        db = ExamDatabase.getInstance(context);
    }

    @After public void tearDown() { backend.stop(); }

    /** A submitted attempt of asha's, written as LoadExamTask, AnswerSaveTask and SubmitTask write it. */
    void submit(long examId, String... options) {
        SQLiteDatabase sql = db.helper.getWritableDatabase();
        // A fresh id on each call, so StudentBackend sees each attempt as new and never as a
        // DUPLICATE.
        String clientId = UUID.randomUUID().toString();
        ContentValues v = new ContentValues();
        v.put("client_id", clientId);
        v.put("exam_id", examId);
        v.put("student_id", 1);
        v.put("status", "IN_PROGRESS");
        v.put("started_at", System.currentTimeMillis());
        sql.insertOrThrow("attempts", null, v);
        // The question ids in sort order, joined by group_concat and split, so the i-th option
        // goes to the i-th question; passing more options than there are questions indexes past
        // the array.
        String[] ids = DatabaseUtils.stringForQuery(sql,
                "SELECT group_concat(id) FROM (SELECT id FROM questions WHERE exam_id=? ORDER BY sort_order)",
                ExamDatabase.args(examId)).split(",");
        for (int i = 0; i < options.length; i++) {
            ContentValues a = new ContentValues();
            a.put("client_id", clientId);
            a.put("question_id", Long.parseLong(ids[i]));
            a.put("selected", options[i]);
            sql.insertOrThrow("answers", null, a);
        }
        db.finishAttempt(clientId, 60_000, System.currentTimeMillis());
    }

    @Test public void uploadsSubmittedAttemptsAndStoresExamsAndResults() {
        // Worked: B and A are correct at +4 each and D is wrong at −1, so StudentBackend grades
        // this attempt 7.
        submit(101, "B", "A", "D");
        submit(103, "C"); // past its deadline
        assertTrue(SyncManager.syncNow(context));
        // The server's ACCEPTED is stored as UPLOADED; a REJECTED keeps the server's message as
        // the rejection reason.
        assertEquals("UPLOADED", db.findAttempt(1, 101).status);
        AttemptRecord late = db.findAttempt(1, 103);
        assertEquals("REJECTED", late.status);
        assertEquals("The submission deadline for this exam has passed.", late.rejectionReason);
        backend.setClockOffset(Duration.ofMinutes(91)); // results of 101 declared
        SQLiteDatabase sql = db.helper.getWritableDatabase();
        // Emptying the local exams table shows that the next sync downloads the exams again.
        sql.delete("exams", null, null);
        assertTrue(SyncManager.syncNow(context));
        assertEquals(3, DatabaseUtils.longForQuery(sql, "SELECT COUNT(*) FROM exams WHERE student_id=1", null));
        // 7.0 out of 12 is 58.33%, and passed is stored as 1.
        assertEquals("7.0 1", DatabaseUtils.stringForQuery(sql,
                "SELECT score || ' ' || passed FROM results WHERE student_id=1 AND exam_id=101", null));
        long lastSync = TestApp.prefs().getLong("last_sync_1", 0);
        // The stored time is within a minute of the phone's clock even though the server runs 91
        // minutes (5,460,000 ms) ahead, so it is taken from the phone.
        assertTrue(Math.abs(lastSync - System.currentTimeMillis()) < 60_000);
    }

    @Test public void refusedSyncAsksForSignInOrMarksTheSubscription() {
        // With the subscription off, StudentBackend answers 402.
        backend.setSubscriptionActive("NFA01", false);
        assertFalse(SyncManager.syncNow(context));
        // A 402 only marks the subscription as inactive; it does not ask for a new sign-in.
        assertTrue(TestApp.prefs().getBoolean("sub_inactive_1", false));
        assertFalse(TestApp.prefs().getBoolean("needs_reauth", false));
        // 481 minutes ahead, StudentBackend finds the token expired; it checks expiry before the
        // subscription, so it answers 401, which sets needs_reauth.
        backend.setClockOffset(Duration.ofMinutes(481));
        assertFalse(SyncManager.syncNow(context));
        assertTrue(TestApp.prefs().getBoolean("needs_reauth", false));
    }

    WorkInfo.State runWorker() throws Exception {
        // A new one-time request on each call, so its id tracks only this run.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(com.qualenex.student.sync.SyncWorker.class);
        WorkManager.getInstance(context).enqueue(request);
        // A one-element array, so the lambda can store the latest WorkInfo for the return below.
        WorkInfo[] info = new WorkInfo[1];
        TestApp.await(() -> {
            try {
                info[0] = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                // The future's checked exceptions cannot escape a BooleanSupplier, so they fail
                // the test as an AssertionError.
                throw new AssertionError(e);
            }
            WorkInfo.State state = info[0].getState(); // ENQUEUED again after a run: to be retried
            // A run attempt count above 0 tells a retry apart from the ENQUEUED state before the
            // first run.
            return state.isFinished() || state == WorkInfo.State.ENQUEUED && info[0].getRunAttemptCount() > 0;
        });
        return info[0].getState();
    }

    @Test public void workerSyncsOnWifiOrEthernetOnly() throws Exception {
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET}) {
            TestApp.network(transport);
            // Cleared first, so its presence afterwards proves that this run synced.
            TestApp.prefs().edit().remove("last_sync_1").commit();
            assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
            assertTrue(TestApp.prefs().contains("last_sync_1"));
        }
        backend.setSubscriptionActive("NFA01", false); // a failed sync is retried
        // A refused sync leaves the worker ENQUEUED for a retry instead of FAILED.
        assertEquals(WorkInfo.State.ENQUEUED, runWorker());
        TestApp.network(-1);
        TestApp.prefs().edit().remove("last_sync_1").commit();
        // With no network, the worker ends as FAILED and writes no last-sync time.
        assertEquals(WorkInfo.State.FAILED, runWorker());
        assertFalse(TestApp.prefs().contains("last_sync_1"));
    }
}

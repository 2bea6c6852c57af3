/*
 * Checks how an exam attempt is kept in the local database while the exam screen is open, after it
 * closes, and when the exam list or the screen's timer closes it. Each test starts the backend,
 * turns on the institute subscription and signs in, then opens ExamActivity with an exam id and
 * waits for its background load. Time moves by adding to ServerClock.offset instead of waiting.
 * Assertions read the stored attempt back through ExamDatabase and the unique sync work in
 * WorkManager.
 */
package com.qualenex.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.data.AttemptRecord;
import app.data.ExamDatabase;
import app.data.Question;
import app.exam.ExamListFragment;
import app.exam.ExamListLoader;
import app.exam.ProgressSaveTask;
import app.session.ServerClock;

import com.qualenex.student.ui.ExamActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StudentBackend;

@RunWith(RobolectricTestRunner.class)
public class ExamStoreTest {
    /**
     * One minute in milliseconds, the unit for the clock shifts and the elapsed-time checks.
     */
    static final long MIN = 60_000;
    final Context context = RuntimeEnvironment.getApplication();
    StudentBackend backend;

    @Before public void setUp() throws Exception {
        // The backend is started before signing in, because the sign-in call is given it.
        backend = TestApp.start();
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        TestApp.signIn(backend, "asha", "asha@2024");
    }

    @After public void tearDown() { backend.stop(); }

    ExamDatabase db() { return ExamDatabase.getInstance(context); }

    /**
     * The stored attempt the tests create for exam 101; it is null until the screen starts one.
     */
    AttemptRecord attempt() { return db().findAttempt(1, 101); }

    /** Opens the exam screen as the exam list does, and waits for LoadExamTask to post. */
    ActivityController<ExamActivity> open(long examId, boolean loaded) throws Exception {
        // The exam_id extra is the one the exam list sends, and setup() drives the activity
        // through create, start and resume.
        ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class,
                new Intent(context, ExamActivity.class).putExtra("exam_id", examId)).setup();
        // With loaded set, this waits until the attempt field is filled; without it, it waits
        // until a gate has finished the screen.
        TestApp.await(() -> loaded ? c.get().attempt != null : c.get().isFinishing());
        return c;
    }

    /**
     * Joins ids with commas in the format of questionOrder, so questions 1012, 1011 and 1013 give
     * "1012,1011,1013" and compare directly with the stored string.
     */
    static String order(List<Question> questions) {
        return questions.stream().map(q -> String.valueOf(q.id)).collect(Collectors.joining(","));
    }

    @Test public void startingAnExamPersistsOneAttemptAndAResumeKeepsOrderAnswersPlaceAndTime() throws Exception {
        ActivityController<ExamActivity> first = open(101, true);
        ExamActivity a = first.get();
        String stored = attempt().questionOrder;
        // The stored order may be shuffled, so only the set of ids is checked after sorting; the
        // screen's own order must then match the stored string exactly.
        List<String> ids = Arrays.asList(stored.split(","));
        Collections.sort(ids);
        assertEquals(Arrays.asList("1011", "1012", "1013"), ids);
        assertEquals(stored, order(a.questions));

        a.optionsContainer.getChildAt(1).performClick(); // B
        a.nextButton.performClick();
        a.optionsContainer.getChildAt(0).performClick(); // A, then cleared
        a.findViewById(R.id.submitButton).performClick();
        // Moving the app clock a minute ahead before the screen closes means the close records
        // about a minute of active time.
        ServerClock.offset += MIN;
        first.pause().stop().destroy();
        // The save runs off the main thread, so this polls until at least one minute is stored.
        TestApp.await(() -> attempt().elapsedMs >= MIN);

        ExamActivity b = open(101, true).get();
        // Resuming must reuse the existing attempt row rather than insert a second one.
        assertEquals(1, DatabaseUtils.queryNumEntries(db().helper.getReadableDatabase(), "attempts"));
        assertEquals(stored, order(b.questions));
        // Only the first question's B survives, because the A on question two was cleared.
        assertEquals(Collections.singletonMap(a.questions.get(0).id, "B"), b.answers);
        assertEquals("Question 2 of 3", b.questionCounterView.getText().toString());
        assertEquals("1 of 3 answered \u00b7 saved on this phone", b.answeredView.getText().toString());
        // The restored time may be up to ten seconds over the shifted minute, to allow for real
        // time passing during the test.
        assertTrue(b.activeMillis >= MIN && b.activeMillis < MIN + 10_000);
    }

    /**
     * Opens without waiting for a load, because a gate finishes the screen, and returns the toast
     * it showed.
     */
    String gate(long examId) throws Exception {
        open(examId, false);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void theGatesShowTheirMessageAndCloseTheScreen() throws Exception {
        assertEquals("This exam isn't available on this phone yet.", gate(102));
        assertEquals("This exam has ended.", gate(103));
        // Moving the clock back 15 minutes puts exam 101 before its start; it is moved forward
        // again so the later gate finds the exam open.
        ServerClock.offset -= 15 * MIN;
        assertTrue(gate(101).startsWith("The exam hasn't started yet. It starts "));
        ServerClock.offset += 15 * MIN;
        // None of the gates above may create an attempt.
        assertNull(attempt());

        // Inserts an attempt that is already uploaded, with only its identity and status columns
        // set, so that the already-submitted gate fires.
        ContentValues v = new ContentValues();
        v.put("client_id", "done-1");
        v.put("exam_id", 101);
        v.put("student_id", 1);
        v.put("status", "UPLOADED");
        db().helper.getWritableDatabase().insert("attempts", null, v);
        assertEquals("You have already submitted this exam.", gate(101));
    }

    List<WorkInfo> syncRequests() throws Exception {
        // Work queued under the unique name "sync-now"; an empty list means no immediate sync was
        // requested.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("sync-now").get();
    }

    @Test public void expiredAttemptsAreClosedAsAutoSubmittedAndPending() throws Exception {
        ActivityController<ExamActivity> c = open(101, true);
        c.pause().stop().destroy();
        // Waits for the screen's executor to stop, so its last save has landed before the loader
        // reads the attempt.
        TestApp.await(c.get().executor::isTerminated);
        ExamListLoader loader = new ExamListLoader(new ExamListFragment(), db(), 1, context);
        // The loader is run directly on the test thread, with a fresh fragment as its target.
        loader.run();
        assertEquals("IN_PROGRESS", attempt().status);
        assertTrue(syncRequests().isEmpty());

        ServerClock.offset += 31 * MIN; // the 30-minute budget is used up
        loader.run();
        // After 31 minutes the 30-minute exam is closed as submitted, flagged as auto-submitted,
        // counted as pending for student 1 and followed by a queued sync.
        assertEquals("SUBMITTED", attempt().status);
        assertTrue(attempt().autoSubmitted);
        assertEquals(1, db().countPending(1));
        assertFalse(syncRequests().isEmpty());
    }

    @Test public void timeUpSubmitsWithTheExamLengthAndLaterSavesLeaveItAlone() throws Exception {
        ExamActivity a = open(101, true).get();
        ServerClock.offset += 40 * MIN;
        // Advancing the main looper by one second lets the screen's timer tick and notice that
        // time is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Time's up \u2014 exam submitted", title.getText().toString());
        AttemptRecord done = attempt();
        assertEquals("SUBMITTED", done.status);
        // The recorded time is capped at the 30-minute exam length, not the 40 minutes that
        // passed.
        assertEquals(30 * MIN, done.elapsedMs);
        assertTrue(done.submittedAt >= ServerClock.currentTime() - 10_000);

        // A progress save that arrives after submission must change neither the stored time nor
        // the status.
        new ProgressSaveTask(a, done.clientId, 5, 5, 2).run();
        assertEquals(30 * MIN, attempt().elapsedMs);
        assertEquals("SUBMITTED", attempt().status);
    }
}

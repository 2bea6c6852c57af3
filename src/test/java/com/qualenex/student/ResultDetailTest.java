/*
 * Checks the result screen against results graded by StudentBackend. Two students sit exam 101
 * through the exam screen, the server clock is moved past the result time, and a sync stores the
 * results that ResultDetailActivity then shows. The helpers open the activity with an exam_id
 * extra and run the main looper until the title is filled, then read labels, stat rows and list
 * rows. A second test opens an exam with no stored result and expects a toast and the activity
 * closing. Each test gets a fresh backend and app state from TestApp.
 */
package com.qualenex.student;

import static com.qualenex.student.ExamScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ExamDatabase;
import app.exam.RowViewHolder;
import app.session.TimeFormat;
import app.sync.SyncManager;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.qualenex.student.ui.ExamActivity;
import com.qualenex.student.ui.ResultDetailActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubs.StudentBackend;

@RunWith(RobolectricTestRunner.class)
public class ResultDetailTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created anew by TestApp.start for each test, so sign-ins, accepted attempts, failure counts
     * and the clock offset never carry over between tests.
     */
    StudentBackend backend;

    @Before public void setUp() throws Exception { backend = TestApp.start(); }
    @After public void tearDown() { backend.stop(); }

    @Test public void showsTheDeclaredResult() throws Exception {
        // Without this, StudentBackend answers sign-in and sync with 402, so nothing could be
        // submitted.
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        TestApp.signIn(backend, "ravi", "ravi#pass1");
        // Ravi answers all three questions correctly (B, A and C, as the rows below confirm), so
        // he scores the full 12 and ranks above asha.
        submit(Map.of(1011L, "B", 1012L, "A", 1013L, "C"));
        // Asha signs in last, so hers is the session the first screen opens with; she gets Q1 and
        // Q2 wrong and leaves Q3 unanswered.
        TestApp.signIn(backend, "asha", "asha@2024");
        submit(Map.of(1011L, "A", 1012L, "B"));
        // 91 minutes ahead puts the server past exam 101's result time, so the sync below brings
        // back graded results rather than pending entries.
        backend.setClockOffset(Duration.ofMinutes(91));
        assertTrue(SyncManager.syncNow(context));

        ResultDetailActivity a = open(101);
        assertEquals("Physics: Motion", shown(a, R.id.resultTitle));
        // Worked: −1 for each of the two wrong answers and 0 for the skipped one give −2, out of a
        // 12-mark maximum.
        assertEquals("-2 / 12 marks", shown(a, R.id.scoreMarks));
        assertEquals("NOT PASSED", shown(a, R.id.passStatus));
        assertEquals(ContextCompat.getColor(a, R.color.error), ((TextView) a.findViewById(R.id.passStatus)).getCurrentTextColor());
        // StudentBackend rounds −2 × 10000 / 12 = −1666.67 to −1667, giving −16.67, which the
        // screen shows to one decimal.
        assertEquals("-16.7%", shown(a, R.id.scorePercent)); // the ring stops at 0, the text keeps the sign
        assertEquals(0, ((CircularProgressIndicator) a.findViewById(R.id.scoreRing)).getProgress());
        // Only ravi's 12 is higher among the two accepted attempts of exam 101, so asha ranks 2 of
        // 2.
        assertStat(a, R.id.statRank, "Rank", "2/2");
        assertStat(a, R.id.statCorrect, "Correct", "0");
        assertStat(a, R.id.statWrong, "Wrong", "2");
        assertStat(a, R.id.statSkipped, "Skipped", "1");
        // The expected text is built from student 1's (asha's) stored submitted and declared
        // times, run through TimeFormat, so it holds whatever zone and format that uses.
        assertEquals("Submitted " + TimeFormat.formatTimestamp(time("SELECT submitted_at FROM attempts WHERE student_id=1"))
                + "  ·  Declared " + TimeFormat.formatTimestamp(time("SELECT declared_at FROM results WHERE student_id=1")),
                shown(a, R.id.resultDates));
        RecyclerView list = a.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertRow(list, 0, "Q1. SI unit of acceleration?", "−1", "Your answer: A) m/s", "✓ Correct: B) m/s²");
        assertRow(list, 1, "Q2. A body at rest has velocity", "−1", "Your answer: B) one", "✓ Correct: A) zero");
        assertRow(list, 2, "Q3. Slope of a distance-time graph gives", "0", "Your answer: Not answered", "✓ Correct: C) speed");
        // The back button must finish the activity; the second half then reopens the screen for
        // ravi.
        a.findViewById(R.id.backButton).performClick();
        assertTrue(a.isFinishing());

        // With ravi's session stored, the screen shows his 100% result, whose ring has a count-up
        // that can be watched.
        TestApp.signIn(backend, "ravi", "ravi#pass1");
        // With frames paused, the ring's animation advances only when idleFor moves the looper
        // clock, so a mid-way value can be caught.
        ShadowChoreographer.setPaused(true); // frames follow the looper's clock
        a = Robolectric.buildActivity(ResultDetailActivity.class, intent(101)).setup().get();
        // Loading runs on real threads, so each pass sleeps 10 ms of real time and then advances
        // one 16 ms frame; 500 passes give about five seconds.
        for (int i = 0; i < 500 && shown(a, R.id.resultTitle).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        CircularProgressIndicator ring = a.findViewById(R.id.scoreRing);
        // Steps 50 ms at a time, at most 40 steps (2 s), until the animation has moved off 0.
        for (int i = 0; i < 40 && ring.getProgress() == 0; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The value must lie strictly between 0 and the 1000 maximum, so the ring is caught
        // part-way through.
        assertTrue(ring.getProgress() > 0 && ring.getProgress() < 1000); // counting up
        // The percent text counts up alongside the ring, as a whole number with one or two digits.
        assertTrue(shown(a, R.id.scorePercent).matches("\\d\\d?%"));
        // Two more seconds let the animation finish at the full value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1000, ring.getProgress());
        assertEquals("100%", shown(a, R.id.scorePercent));
        assertEquals("\uD83C\uDF89  PASSED", shown(a, R.id.passStatus));
        assertEquals(ContextCompat.getColor(a, R.color.success), ((TextView) a.findViewById(R.id.passStatus)).getCurrentTextColor());
        // Ravi's row shows his own pick and the +4 that a correct answer earns.
        assertRow(a.findViewById(R.id.list), 0, "Q1. SI unit of acceleration?", "+4", "Your answer: B) m/s²", "✓ Correct: B) m/s²");
    }

    @Test public void withoutAStoredResultSaysSoAndCloses() throws Exception {
        // No one signs in or syncs in this test, so exam 102 has no stored result.
        ResultDetailActivity a = Robolectric.buildActivity(ResultDetailActivity.class, intent(102)).setup().get();
        // The screen closes on its own once it finds nothing; await keeps running the looper while
        // it waits.
        TestApp.await(a::isFinishing);
        assertEquals("No result for this exam is stored on this phone.", ShadowToast.getTextOfLatestToast());
    }

    /** Takes exam 101 through its screen with these answers, submits, and uploads it. */
    void submit(Map<Long, String> picks) throws Exception {
        // Answers are keyed by question id and looked up for whichever question is on screen, so
        // the picks hold in any order of presentation; an id missing from the map leaves that
        // question unanswered.
        ActivityController<ExamActivity> c = ExamScreenTest.open();
        ExamActivity a = c.get();
        for (int i = 0; i < 3; i++) {
            String letter = picks.get(a.questions.get(a.currentIndex).id);
            if (letter != null) option(a, letter).performClick();
            click(a, R.id.nextButton);
        }
        // The positive button confirms the submission; the wait ends when the latest dialog has
        // the submitted title.
        press(AlertDialog.BUTTON_POSITIVE);
        TestApp.await(() -> "Exam submitted 🎉".equals(title(latest())));
        c.pause().stop().destroy();
        // syncNow reports whether the sync worked, and a false here fails the test before any
        // result is checked.
        assertTrue(SyncManager.syncNow(context));
    }

    ResultDetailActivity open(long examId) throws Exception {
        // The filled title marks the end of loading; the extra 2 s of looper time lets animations
        // finish, so the values read afterwards are final.
        ResultDetailActivity a = Robolectric.buildActivity(ResultDetailActivity.class, intent(examId)).setup().get();
        TestApp.await(() -> shown(a, R.id.resultTitle).length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return a;
    }

    Intent intent(long examId) {
        return new Intent(context, ResultDetailActivity.class).putExtra("exam_id", examId);
    }

    static void assertStat(ResultDetailActivity a, int row, String label, String value) {
        // Every stat row reuses the ids statLabel and statValue, so the label and value are looked
        // up inside the row found by its own id.
        View v = a.findViewById(row);
        assertEquals(label, text(v.findViewById(R.id.statLabel)));
        assertEquals(value, text(v.findViewById(R.id.statValue)));
    }

    static void assertRow(RecyclerView list, int i, String question, String marks, String yours, String correct) {
        // A position that is not laid out gives null here and then a NullPointerException; the
        // three rows used in this test are laid out.
        RowViewHolder row = (RowViewHolder) list.findViewHolderForAdapterPosition(i);
        assertEquals(question, text(row.titleView));
        assertEquals(marks, text(row.subtitleView));
        assertEquals(yours, text(row.scoreView));
        assertEquals(correct, text(row.statusView));
    }

    static String shown(ResultDetailActivity a, int id) {
        return text(a.findViewById(id));
    }

    long time(String sql) {
        // Runs a query that returns one value on the app's own database; here it reads the stored
        // times that the screen formats.
        return DatabaseUtils.longForQuery(ExamDatabase.getInstance(context).helper.getReadableDatabase(), sql, null);
    }
}

/*
 * Robolectric tests that drive the exam screen for exam 101 against a stub backend: answering and
 * clearing options, moving between questions, the palette sheet, the countdown timer, leaving, and
 * submitting. Each test starts the backend, marks the institute's subscription active and signs
 * in, and tearDown stops the backend. The helpers open the screen and wait until its attempt is
 * loaded, idle the main looper after clicks so posted work runs, and wait on the screen's executor
 * before the database is queried. The timer test moves time by raising ServerClock.offset, which
 * ServerClock.currentTime adds to the device time, while idling the looper runs the posted ticks.
 */
package com.qualenex.student;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import app.data.ExamDatabase;
import app.session.ServerClock;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.qualenex.student.ui.ExamActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowValueAnimator;

import stubs.StudentBackend;

@RunWith(RobolectricTestRunner.class)
public class ExamScreenTest {
    /**
     * Keyed by question text, so the order in which questions appear does not matter. Each value
     * is the string assertShown builds: every option's key and text, joined by spaces. assertShown
     * is only called from takesAnExamOneQuestionAtATime, which first sets one fourth option to
     * NULL; that is why one entry lists three options.
     */
    static final Map<String, String> OPTIONS = Map.of(
            "SI unit of acceleration?", "A m/s B m/s² C N D kg·m",
            "A body at rest has velocity", "A zero B one C infinite",
            "Slope of a distance-time graph gives", "A force B mass C speed D energy");
    StudentBackend backend;

    /**
     * The subscription is set active before signing in, so the student's session starts with it
     * active.
     */
    @Before public void setUp() throws Exception {
        backend = TestApp.start();
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        TestApp.signIn(backend, "asha", "asha@2024");
    }

    @After public void tearDown() { backend.stop(); }

    @Test public void takesAnExamOneQuestionAtATime() throws Exception {
        // One question with a blank fourth option and no negative marking.
        TestApp.sql("UPDATE questions SET option_d=NULL, negative_marks=0 WHERE id=1012");
        // open() returns only after the attempt is loaded, so the first question's views are
        // filled.
        ExamActivity a = open().get();
        Set<String> seen = new HashSet<>();
        assertShown(a, 1, seen);
        // The first question has no previous one, so its button is disabled.
        assertFalse(a.previousButton.isEnabled());

        option(a, "B").performClick();
        // The answer is written on the screen's executor, so the test waits for it before reading
        // the answers table.
        flush(a);
        long qid = a.questions.get(0).id;
        assertEquals("B", saved(qid));
        assertEquals(View.VISIBLE, option(a, "B").findViewById(R.id.optionCheck).getVisibility());
        assertEquals(View.INVISIBLE, option(a, "A").findViewById(R.id.optionCheck).getVisibility());
        assertEquals("1/3", text(a.answerCountButton));
        assertEquals("1 of 3 answered · saved on this phone", text(a.answeredView));

        // Clearing must remove both the stored choice and the check mark, and drop the answered
        // count back to 0.
        click(a, R.id.submitButton); // labelled Clear
        flush(a);
        assertNull(saved(qid));
        assertEquals(View.INVISIBLE, option(a, "B").findViewById(R.id.optionCheck).getVisibility());
        assertEquals("0 of 3 answered · saved on this phone", text(a.answeredView));

        click(a, R.id.nextButton);
        assertShown(a, 2, seen);
        // On question 2 of 3 the button still reads Next; only the last question switches it to
        // Submit.
        assertEquals("Next", text(a.nextButton));
        click(a, R.id.nextButton);
        assertShown(a, 3, seen);
        assertEquals("Submit", text(a.nextButton));
        click(a, R.id.prevButton);
        assertEquals("Question 2 of 3", text(a.questionCounterView));
        click(a, R.id.nextButton);
        // From question 2, the first click moves to question 3 and the second presses Submit,
        // which opens the confirm dialog rather than moving on.
        click(a, R.id.nextButton);
        assertEquals("Submit exam?", title(latest()));
        // seen holds distinct question texts, so 3 proves that three different questions were
        // shown.
        assertEquals(3, seen.size());
    }

    @Test public void paletteShowsProgressJumpsAndSubmits() throws Exception {
        ExamActivity a = open().get();
        option(a, "A").performClick();
        click(a, R.id.nextButton);
        click(a, R.id.answerCountButton);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("1 of 3 answered", text(sheet.findViewById(R.id.paletteAnswered)));
        ViewGroup grid = sheet.findViewById(R.id.paletteGrid);
        // After answering question 1 and moving to question 2, the expected styles are: cell 1
        // answered, cell 2 current, cell 3 unanswered. Index i pairs a text colour with a
        // background drawable.
        int[] colours = {R.color.white, R.color.md_theme_primary, R.color.text_primary};
        int[] cells = {R.drawable.bg_palette_answered, R.drawable.bg_palette_current, R.drawable.bg_palette_unanswered};
        for (int i = 0; i < 3; i++) {
            TextView cell = (TextView) grid.getChildAt(i);
            assertEquals(String.valueOf(i + 1), text(cell));
            assertEquals(ContextCompat.getColor(a, colours[i]), cell.getCurrentTextColor());
            assertEquals(cells[i], shadowOf(cell.getBackground()).getCreatedFromResId());
        }
        // Tapping a cell closes the sheet and jumps straight to that question.
        grid.getChildAt(2).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("Question 3 of 3", text(a.questionCounterView));

        click(a, R.id.answerCountButton);
        sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The sheet's submit button closes the sheet and opens the same confirm dialog as the last
        // question's Submit.
        sheet.findViewById(R.id.paletteSubmit).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("Submit exam?", title(latest()));
    }

    @Test public void timerCountsDownSavesAndSubmitsAtZero() throws Exception {
        // A longer exam: the 100-minute budget ends before the exam does (110 minutes away).
        TestApp.sql("UPDATE exams SET duration_minutes=100, end_at=end_at+3600000 WHERE id=101");
        ActivityController<ExamActivity> c = open();
        ExamActivity a = c.get();
        // 1:39:5x means 50 to 59 s left on the 100-minute display, allowing for the seconds spent
        // opening. The first argument prints the actual text on failure.
        assertTrue(text(a.timerView), text(a.timerView).matches("1:39:5\\d"));
        assertNull(a.timerPill.getBackgroundTintList());
        tick(a, 3);
        // Progress is saved only when tickCount reaches a multiple of 5, so the stored elapsed
        // time is still 0 here.
        assertEquals("0", stored("elapsed_ms"));
        tick(a, 1); // the fifth tick saves
        assertTrue(Long.parseLong(stored("elapsed_ms")) >= 4000);
        // Moves the clock 2 s with no tick. The check below expects pausing to store the active
        // time, so at least 4,000 + 2,000 ms.
        ServerClock.offset += 2000;
        c.pause();
        flush(a);
        assertTrue(Long.parseLong(stored("elapsed_ms")) >= 6000);
        c.stop().destroy();

        // Back in the stored attempt: now the exam's end, 4½ minutes away, comes first.
        TestApp.sql("UPDATE exams SET end_at=? WHERE id=101", ServerClock.currentTime() + 270_000);
        a = open().get();
        assertTrue(text(a.timerView), text(a.timerView).matches("04:[23]\\d"));
        // 270,000 is under 300,000 but not under 60,000, so the pill gets the warning tint and no
        // animator is made yet.
        assertEquals(ContextCompat.getColor(a, R.color.warning), a.timerPill.getBackgroundTintList().getDefaultColor());
        assertNull(a.animator);
        // 240,000 plus the tick's 1,000 leaves about 29,000 ms, which shows 00:2x and falls under
        // 60,000 ms. That switches the pill to the error tint and starts the pulse.
        ServerClock.offset += 240_000;
        tick(a, 1);
        assertTrue(text(a.timerView), text(a.timerView).matches("00:[23]\\d"));
        assertEquals(ContextCompat.getColor(a, R.color.error), a.timerPill.getBackgroundTintList().getDefaultColor());
        // The header pulses without end (Robolectric plays an endless repeat once).
        assertSame(a.timerPill, a.animator.getTarget());
        assertEquals(ValueAnimator.INFINITE, ((ShadowValueAnimator) Shadow.extract(a.animator)).getActualRepeatCount());
        // Another 60,000 ms takes the remaining time below zero: the display clamps to 00:00 and
        // the attempt is submitted automatically. The dialog comes after background work, hence
        // the await.
        ServerClock.offset += 60_000;
        tick(a, 1);
        assertEquals("00:00", text(a.timerView));
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Time's up — exam submitted", title(latest()));
        assertEquals("SUBMITTED", stored("status"));
    }

    /**
     * The back press and the exit button open the same Leave dialog. Stay keeps the screen, Submit
     * now goes to the confirm dialog, and Leave finishes the screen with the attempt still
     * IN_PROGRESS.
     */
    @Test public void leavingAsks() throws Exception {
        ExamActivity a = open().get();
        a.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog leave = latest();
        assertEquals("Leave the exam?", title(leave));
        press(AlertDialog.BUTTON_NEGATIVE); // Stay
        assertFalse(leave.isShowing());
        assertFalse(a.isFinishing());

        click(a, R.id.exitButton);
        press(AlertDialog.BUTTON_NEUTRAL); // Submit now
        assertEquals("Submit exam?", title(latest()));
        press(AlertDialog.BUTTON_NEGATIVE);

        click(a, R.id.exitButton);
        press(AlertDialog.BUTTON_POSITIVE); // Leave
        assertTrue(a.isFinishing());
        assertEquals("IN_PROGRESS", stored("status"));
    }

    @Test public void leavingWhileTheExamLoadsStartsNoClock() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity.class).putExtra("exam_id", 101L);
        ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class, intent);
        CountDownLatch slowLoad = new CountDownLatch(1);
        // This task is queued before setup, so the load started by setup waits behind the latch
        // until the screen has already been left and destroyed.
        c.get().executor.execute(() -> {
            try { slowLoad.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        c.setup();
        click(c.get(), R.id.exitButton);
        press(AlertDialog.BUTTON_POSITIVE); // Leave
        c.pause().stop().destroy();
        slowLoad.countDown();
        // The test expects destroy to shut the executor down; once the held load ends, the
        // executor terminates.
        TestApp.await(c.get().executor::isTerminated);
        // Six seconds covers five one-second ticks, one of which would save. The attempt staying
        // null shows the late load started no timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past a save of the clock
        assertNull(c.get().attempt);
    }

    @Test public void submitStoresTheAttemptAndAsksForASync() throws Exception {
        ExamActivity a = open().get();
        option(a, "A").performClick();
        click(a, R.id.answerCountButton);
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.paletteSubmit).performClick();
        // One of three questions is answered, so the dialog names two unanswered questions. Review
        // closes it without submitting.
        assertEquals("2 question(s) not answered.\n\nYou can't change answers after submitting.", message(latest()));
        press(AlertDialog.BUTTON_NEGATIVE); // Review
        for (int i = 0; i < 2; i++) {
            click(a, R.id.nextButton);
            option(a, "C").performClick();
        }
        click(a, R.id.nextButton);
        assertEquals("All questions answered. \uD83D\uDC4D\n\nYou can't change answers after submitting.", message(latest()));
        press(AlertDialog.BUTTON_POSITIVE);
        TestApp.await(() -> "Exam submitted 🎉".equals(title(latest())));
        assertEquals("SUBMITTED", stored("status"));
        assertNotNull(stored("submitted_at"));
        // Submitting queues the one-off unique work named sync-now, the name
        // SyncManager.requestSync uses.
        assertFalse(WorkManager.getInstance(a).getWorkInfosForUniqueWork("sync-now").get().isEmpty());
        press(AlertDialog.BUTTON_POSITIVE); // Done
        assertTrue(a.isFinishing());
    }

    static ActivityController<ExamActivity> open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity.class).putExtra("exam_id", 101L);
        // setup() runs create, start and resume. The attempt is filled in later by background
        // loading, so the helper waits for it.
        ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class, intent).setup();
        TestApp.await(() -> c.get().attempt != null);
        return c;
    }

    /** Checks the question on screen: counter, number, marks, the hint and only the options with text. */
    static void assertShown(ExamActivity a, int n, Set<String> seen) {
        assertEquals("Question " + n + " of 3", text(a.questionCounterView));
        assertEquals("QUESTION " + n, text(a.questionLabelView));
        assertEquals("+4 marks", text(a.marksView));
        String question = text(a.questionTextView);
        StringBuilder options = new StringBuilder();
        for (int i = 0; i < a.optionsContainer.getChildCount(); i++) {
            View row = a.optionsContainer.getChildAt(i);
            options.append(i > 0 ? " " : "").append(text(row.findViewById(R.id.optionKey)))
                    .append(' ').append(text(row.findViewById(R.id.optionText)));
        }
        assertEquals(OPTIONS.get(question), options.toString());
        boolean penalty = !question.equals("A body at rest has velocity");
        assertEquals(penalty ? View.VISIBLE : View.GONE, a.negativeMarksView.getVisibility());
        if (penalty) assertEquals("−1 for a wrong answer", text(a.negativeMarksView));
        seen.add(question);
    }

    static View option(ExamActivity a, String letter) {
        // Each option row is tagged with its letter.
        return a.optionsContainer.findViewWithTag(letter);
    }

    static void click(ExamActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the test checks the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One timer tick: the app's clock and the looper move on a second. */
    static void tick(ExamActivity a, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each step advances ServerClock.currentTime, which TimerTick uses for the exam's end,
            // by the same second the looper idles, so the one-second tick posted by TimerTick runs
            // once per step.
            ServerClock.offset += 1000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        flush(a);
    }

    /** Waits for the screen's queued background work. */
    static void flush(ExamActivity a) throws Exception {
        // Blocks until an empty task runs on the screen's executor. The tests rely on it finishing
        // after the work queued before it.
        a.executor.submit(() -> { }).get();
    }

    static void press(int button) {
        latest().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog d) {
        return text(d.findViewById(androidx.appcompat.R.id.alertTitle));
    }

    static String message(AlertDialog d) {
        return text(d.findViewById(android.R.id.message));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String saved(long questionId) {
        return DatabaseUtils.stringForQuery(ExamDatabase.getInstance(RuntimeEnvironment.getApplication()).helper.getReadableDatabase(),
                "SELECT selected FROM answers WHERE question_id=?", new String[]{String.valueOf(questionId)});
    }

    static String stored(String column) {
        // The column name is joined into the SQL text; the tests pass only fixed column names. The
        // query reads the attempt for exam 101.
        return DatabaseUtils.stringForQuery(ExamDatabase.getInstance(RuntimeEnvironment.getApplication()).helper.getReadableDatabase(),
                "SELECT " + column + " FROM attempts WHERE exam_id=101", null);
    }
}

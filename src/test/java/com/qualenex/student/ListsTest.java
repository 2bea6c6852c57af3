/*
 * Checks the exam list and the results list on the main screen by turning each bound row into one
 * pipe-joined string and matching parts of it. Attempts, answers and results are seeded with raw
 * SQL through attempt(), and rows are then changed by shifting the app clock or the backend clock,
 * syncing, or pulling to refresh. Each test starts the backend, turns on the subscription and
 * signs in first. The tall screen qualifier keeps every row bound, so
 * findViewHolderForAdapterPosition finds it.
 */
package com.qualenex.student;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.data.ExamDatabase;
import app.exam.ExamListFragment;
import app.exam.ResultsFragment;
import app.exam.RowViewHolder;
import app.session.ServerClock;
import app.sync.SyncManager;

import com.qualenex.student.ui.ExamActivity;
import com.qualenex.student.ui.MainActivity;
import com.qualenex.student.ui.ResultDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.StudentBackend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough that every row is laid out
public class ListsTest {
    /**
     * Six label colours; row() reports the label's colour as a 1-based index into this array, or 0
     * when none matches.
     */
    static final int[] STYLES = {R.color.status_text_1, R.color.status_text_2, R.color.status_text_3,
            R.color.status_text_4, R.color.status_text_5, R.color.status_text_6};
    StudentBackend backend;
    MainActivity main;

    @Before public void setUp() throws Exception {
        backend = TestApp.start();
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        TestApp.signIn(backend, "asha", "asha@2024");
    }

    @After public void tearDown() { backend.stop(); }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** An attempt as LoadExamTask starts it, answers as AnswerSaveTask keeps them, finished as SubmitTask does. */
    static void attempt(long examId, boolean submit, String... letters) {
        // started_at and last_tick_at get the same app-clock time, so the attempt starts with no
        // time used.
        long now = ServerClock.currentTime();
        // The client id is "a" plus the exam id, for example "a101", so a test can hold one
        // attempt per exam, and finishAttempt finds it by that id.
        TestApp.sql("INSERT INTO attempts (client_id, exam_id, student_id, status, started_at, elapsed_ms, last_tick_at,"
                + " current_index) VALUES (?, ?, 1, 'IN_PROGRESS', ?, 0, ?, 0)", "a" + examId, examId, now, now);
        for (int i = 0; i < letters.length; i++) {
            // Question ids are examId × 10 + 1 + i, so the letters B, A and C for exam 101 go to
            // questions 1011, 1012 and 1013.
            TestApp.sql("INSERT INTO answers VALUES (?, ?, ?, ?)", "a" + examId, examId * 10 + 1 + i, letters[i], now);
        }
        // A submitted attempt is finished with one minute (60000 ms) used, at the same moment it
        // started.
        if (submit) ExamDatabase.getInstance(app()).finishAttempt("a" + examId, 60000, now);
    }

    /** What row pos shows: title|label|icon (or badge)|style of the label|score line|detail. */
    static String row(RecyclerView list, int pos) {
        // Idling the main looper for 20 ms lets pending binds and posted updates land before the
        // holder is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RowViewHolder h = (RowViewHolder) list.findViewHolderForAdapterPosition(pos);
        // An unbound row gives an empty string, which callers poll on until it fills.
        if (h == null) return "";
        int style = 0;
        // The label colour is compared with all six colours, and the last match wins.
        for (int s = 0; s < 6; s++) if (h.subtitleView.getCurrentTextColor() == app().getColor(STYLES[s])) style = s + 1;
        // When the icon is hidden, its slot shows the detail text instead, such as "100%" on a
        // declared result.
        String icon = h.iconView.getVisibility() == View.VISIBLE
                ? app().getResources().getResourceEntryName(shadowOf(h.iconView.getDrawable()).getCreatedFromResId())
                : h.detailView.getText().toString();
        return h.titleView.getText() + "|" + h.subtitleView.getText() + "|" + icon + "|" + style + "|"
                + h.scoreView.getText() + "|" + h.statusView.getText();
    }

    static void tap(RecyclerView list, int pos) {
        // Reading the row first flushes the looper; the row must be bound, or the click below
        // fails.
        row(list, pos);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Idling afterwards runs the dialog or activity start that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * SwipeRefreshLayout only calls its listener from a drag, so the private listener is read by
     * reflection and called as the gesture would call it.
     */
    static void pull(SwipeRefreshLayout refresh) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    static String dialogText() {
        // The message view of the latest alert dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    ExamListFragment examList() throws Exception {
        // MainActivity opens on the exam list, and this waits until the first row is bound.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExamListFragment f = (ExamListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        TestApp.await(() -> !row(f.list, 0).isEmpty());
        return f;
    }

    ResultsFragment results() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the results tab and idling commits the fragment change, and the fragment's
        // loaded flag marks its first load as done.
        main.findViewById(R.id.nav_results).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ResultsFragment f = (ResultsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        TestApp.await(() -> f.loaded);
        return f;
    }

    @Test public void examRowsShowEachExamByItsWindow() throws Exception {
        ExamListFragment f = examList();
        // Ordered by start: 103 ended, 101 open now, 102 upcoming.
        assertTrue(row(f.list, 0).startsWith("Biology: Cells|Ended|ic_write_exam|5|15 min  •  1 question  •  1 mark|Ended "));
        assertTrue(row(f.list, 0).endsWith("without an attempt on this phone."));
        assertTrue(row(f.list, 1).startsWith("Physics: Motion|Open now|ic_timer|1|30 min  •  3 questions  •  12 marks|Ends "));
        assertTrue(row(f.list, 2).startsWith("Chemistry: Atoms|Upcoming|ic_schedule|2|"));
        assertTrue(row(f.list, 2).contains("|Starts "));
        // With rows present, the empty state stays hidden.
        assertEquals(View.GONE, f.empty.getVisibility());
    }

    @Test public void examRowsFollowTheAttemptAndTheResult() throws Exception {
        // Exam 101 is left in progress and 103 is submitted but not yet uploaded.
        attempt(101, false);
        attempt(103, true);
        ExamListFragment f = examList();
        assertTrue(row(f.list, 1).startsWith("Physics: Motion|In progress|ic_play_circle|2|"));
        // Field 5 of the row string is the status line under the row.
        assertEquals("Saved on this phone. Uploads automatically when online.", row(f.list, 0).split("\\|")[5]);
        assertTrue(row(f.list, 0).startsWith("Biology: Cells|Submitted|ic_check|6|"));
        // Time used up: the list closes the attempt as auto-submitted.
        TestApp.sql("UPDATE attempts SET elapsed_ms=? WHERE exam_id=101", 31 * 60000);
        // Reloading the list runs the expiry check that closes the over-time attempt.
        f.fetchExams();
        TestApp.await(() -> row(f.list, 1).startsWith("Physics: Motion|Auto-submitted|ic_auto_save|1|"));
        // The upload: 103 is past its deadline, 101 is accepted and waits for its result.
        SyncManager.syncNow(app());
        TestApp.await(() -> row(f.list, 0).startsWith("Biology: Cells|Not accepted|ic_error|4|"));
        assertTrue(row(f.list, 0).endsWith("|The submission deadline for this exam has passed."));
        assertTrue(row(f.list, 1).endsWith("|Auto-submitted|ic_auto_save|1|30 min  •  3 questions  •  12 marks|Uploaded ✓  Waiting for result declaration."));
        // Moving the backend clock 91 minutes ahead is what lets the next sync bring back a
        // declared result for 101.
        backend.setClockOffset(Duration.ofMinutes(91));
        SyncManager.syncNow(app());
        TestApp.await(() -> row(f.list, 1).startsWith("Physics: Motion|Result declared|ic_scoreboard|3|"));
        // The app's clock inside 102's window, its questions not yet on the phone.
        ServerClock.updateServerTime(System.currentTimeMillis() + Duration.ofMinutes(121).toMillis());
        // With the app clock 121 minutes ahead, exam 102 is inside its window but has no questions
        // on the phone.
        f.fetchExams();
        TestApp.await(() -> row(f.list, 2).startsWith("Chemistry: Atoms|Not on this phone|ic_report_problem|4|"));
    }

    @Test public void pullToRefreshExamsSyncsAndReloads() throws Exception {
        ExamListFragment f = examList();
        // Baseline request count, used to show that an offline pull sends nothing.
        int requests = backend.requestCount();
        pull(f.refresh);
        assertEquals("Offline — showing exams saved on this phone.", ShadowToast.getTextOfLatestToast());
        assertFalse(f.refresh.isRefreshing());
        assertEquals(requests, backend.requestCount());
        TestApp.network(NetworkCapabilities.TRANSPORT_WIFI);
        backend.setClockOffset(Duration.ofMinutes(121));
        // Holding the backend's monitor keeps the refresh in flight, so isRefreshing can be seen
        // true before the backend answers.
        synchronized (backend) {
            pull(f.refresh);
            TestApp.await(f.refresh::isRefreshing);
        }
        // Once the lock is released, the refresh completes with the backend clock inside 102's
        // window, and its row becomes open.
        TestApp.await(() -> row(f.list, 2).startsWith("Chemistry: Atoms|Open now|"));
        assertFalse(f.refresh.isRefreshing());
    }

    @Test public void tappingAnExamOpensItPreviewsItOrExplainsIt() throws Exception {
        ExamListFragment f = examList();
        tap(f.list, 1);
        // The sheet's root view is reached from one of its known children.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.textSheetTitle).getRootView();
        assertEquals("Physics: Motion", ((TextView) sheet.findViewById(R.id.textSheetTitle)).getText().toString());
        assertEquals("Kinematics in one dimension.", ((TextView) sheet.findViewById(R.id.textSheetSubject)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.textSheetSubject).getVisibility());
        // Duration, question count and marks are joined with spaces, here 30 minutes, 3 questions
        // and 12 marks.
        assertEquals("30 3 12", ((TextView) sheet.findViewById(R.id.textSheetDuration)).getText() + " "
                + ((TextView) sheet.findViewById(R.id.textSheetQuestions)).getText() + " "
                + ((TextView) sheet.findViewById(R.id.textSheetMarks)).getText());
        sheet.findViewById(R.id.buttonSheetCancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the sheet must not start the exam screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(f.list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSheetStart).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getLongExtra("exam_id", 0));
        tap(f.list, 2);
        // The upcoming exam shows a plain dialog with its start time, not the sheet.
        assertTrue(dialogText().startsWith("Starts "));
        // With an attempt in progress, tapping the row opens the exam at once, without the sheet.
        attempt(101, false);
        f.fetchExams();
        TestApp.await(() -> row(f.list, 1).contains("|In progress|"));
        tap(f.list, 1);
        assertEquals(101, shadowOf(main).getNextStartedActivity().getLongExtra("exam_id", 0));
    }

    @Test public void examListWithoutExamsShowsTheEmptyState() throws Exception {
        ExamListFragment f = examList();
        // Removing every exam and reloading must leave the adapter empty and show the empty state.
        TestApp.sql("DELETE FROM exams");
        f.fetchExams();
        TestApp.await(() -> f.adapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, f.empty.getVisibility());
        assertEquals("No exams yet", f.emptyTitle.getText().toString());
    }

    @Test public void resultRowsShowEachSubmission() throws Exception {
        attempt(101, true, "B", "A", "C");
        attempt(103, true, "C");
        SyncManager.syncNow(app());
        // This attempt is added after the sync, so it is still waiting to upload; exam 999 has no
        // stored exam, so the row is named by its id.
        attempt(999, true);
        ResultsFragment f = results();
        // Newest submission first; an attempt whose exam is not stored is named by its id.
        assertTrue(row(f.recyclerView, 0).startsWith("Exam #999|Waiting to upload|ic_cloud_upload|2|Submitted "));
        assertTrue(row(f.recyclerView, 0).endsWith("|Saved on this phone. Uploads automatically when online."));
        // The order of rows 1 and 2 is not asserted, so they are checked together.
        String rows = row(f.recyclerView, 1) + row(f.recyclerView, 2);
        assertTrue(rows, rows.contains("Biology: Cells|Not accepted|ic_error|4|Submitted "));
        assertTrue(rows, rows.contains("|The submission deadline for this exam has passed."));
        assertTrue(rows, rows.contains("Physics: Motion|Result pending|ic_hourglass|3|Submitted "));
        assertTrue(rows, rows.contains("|Uploaded ✓  Waiting for result declaration."));
        assertEquals(View.GONE, f.emptyView.getVisibility());
        // The rejected row is whichever of 1 and 2 is Biology, and 3 − rejected picks the other
        // one.
        int rejected = row(f.recyclerView, 1).startsWith("Biology") ? 1 : 2;
        tap(f.recyclerView, rejected);
        assertEquals("The server did not accept this submission:\n\nThe submission deadline for this exam has passed."
                + "\n\nPlease contact your exam administrator.", dialogText());
        tap(f.recyclerView, 3 - rejected);
        assertEquals("Your result will appear here after it is declared.", dialogText());
        // Neither tap on an undeclared result opens the detail screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test public void declaredResultsComeFirstAndOpenTheirDetail() throws Exception {
        attempt(101, true, "B", "A", "C");
        attempt(103, true, "C");
        SyncManager.syncNow(app());
        ResultsFragment f = results();
        TestApp.network(NetworkCapabilities.TRANSPORT_WIFI);
        backend.setClockOffset(Duration.ofMinutes(91));
        synchronized (backend) {
            // The pull is made under the backend's monitor so the spinner is seen running before
            // the declared result arrives.
            pull(f.swipeRefresh);
            TestApp.await(f.swipeRefresh::isRefreshing);
        }
        TestApp.await(() -> row(f.recyclerView, 0).startsWith("Physics: Motion|PASSED|100%|1|Score 12 / 12  •  Rank 1 of 1|Declared "));
        assertTrue(row(f.recyclerView, 0).endsWith("  ·  Tap to review answers"));
        assertTrue(row(f.recyclerView, 1).startsWith("Biology: Cells|Not accepted|"));
        assertEquals("1 declared  •  1 passed", f.summaryText.getText().toString());
        tap(f.recyclerView, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getLongExtra("exam_id", 0));
        // Changing every result to not passed at 33.5 percent must show the label NOT PASSED, the
        // rounded figure 34% and colour 4.
        TestApp.sql("UPDATE results SET passed=0, percentage=33.5");
        f.loadResults();
        TestApp.await(() -> row(f.recyclerView, 0).startsWith("Physics: Motion|NOT PASSED|34%|4|"));
    }

    @Test public void resultsOfflineOrEmpty() throws Exception {
        ResultsFragment f = results();
        // With no results, the empty view shows and the summary is hidden.
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        assertEquals(View.GONE, f.summaryText.getVisibility());
        pull(f.swipeRefresh);
        // Offline, a pull shows only a toast and leaves the spinner off.
        assertEquals("Offline — showing saved results.", ShadowToast.getTextOfLatestToast());
        assertFalse(f.swipeRefresh.isRefreshing());
    }
}

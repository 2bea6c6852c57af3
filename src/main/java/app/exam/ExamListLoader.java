/*
 * Builds the student's exam list as a Runnable and delivers it to the fragment. Exams whose time
 * has passed by server time are closed first, and a sync is requested if any were closed. The
 * exams are then read in start_at order, and each one gets its stored attempt and auto-submit
 * flag. The finished list goes to the UI thread as DeferredAction kind 6.
 */
package app.exam;

import android.content.Context;
import android.database.Cursor;

import app.data.Exam;
import app.data.ExamDatabase;
import app.session.ServerClock;
import app.sync.SyncManager;
import app.ui.DeferredAction;

import java.util.ArrayList;

public final class ExamListLoader implements Runnable {
    public final ExamListFragment fragment;
    public final ExamDatabase database;
    public final long studentId;
    public final Context context;

    public ExamListLoader(ExamListFragment examListFragment, ExamDatabase examDatabase, long studentId, Context context) {
        this.fragment = examListFragment;
        this.database = examDatabase;
        this.studentId = studentId;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        long currentTime = ServerClock.currentTime();
        // closeExpired returns a count. Zero means nothing changed, so no sync is requested.
        if (database.closeExpired(studentId, currentTime) > 0) {
            SyncManager.requestSync(this.context, true);
        }
        ArrayList exams = new ArrayList();
        // The subqueries add the exam's question count as column dl and this student's result
        // count as column rd. args supplies studentId for the placeholder.
        Cursor cursor = database.helper.getReadableDatabase().rawQuery("SELECT e.*, (SELECT COUNT(*) FROM questions q WHERE q.exam_id=e.id) AS dl, (SELECT COUNT(*) FROM results r WHERE r.exam_id=e.id AND r.student_id=e.student_id) AS rd FROM exams e WHERE e.student_id=? ORDER BY e.start_at", ExamDatabase.args(studentId));
        while (cursor.moveToNext()) {
            Exam exam = ExamDatabase.readExam(cursor);
            exam.attempt = database.findAttempt(studentId, exam.id);
            // An exam with no attempt is treated as not auto-submitted.
            exam.autoSubmitted = exam.attempt != null && exam.attempt.autoSubmitted;
            exams.add(exam);
        }
        cursor.close();
        // The list reaches the UI thread only if fragment.isAdded() holds; otherwise it is dropped.
        if (fragment.isAdded()) {
            fragment.requireActivity().runOnUiThread(new DeferredAction(fragment, 6, exams));
        }
    }
}

/*
 * Builds the results tab's list off the main thread by merging two queries into one row per exam.
 * Declared results are read first and keyed by exam id. Then every attempt whose status is not
 * IN_PROGRESS is attached to its exam's row, or starts a new row titled from the exams table. The
 * rows are sorted with ResultRowComparator and posted to the fragment through DeferredAction.
 */
package app.exam;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.AttemptRecord;
import app.data.ExamDatabase;
import app.data.ResultRecord;
import app.data.ResultRow;
import app.ui.DeferredAction;

import java.util.ArrayList;
import java.util.HashMap;

public final class ResultListLoader implements Runnable {

    public final ResultsFragment fragment;
    public final ExamDatabase database;
    public final long studentId;

    public ResultListLoader(ResultsFragment resultsFragment, ExamDatabase examDatabase, long studentId) {
        this.fragment = resultsFragment;
        this.database = examDatabase;
        this.studentId = studentId;
    }

    @Override
    public final void run() {
        // Keying by exam id makes a result and an attempt for the same exam share one row.
        HashMap<Long, ResultRow> map = new HashMap<>();

        SQLiteDatabase readableDatabase = database.helper.getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM results WHERE student_id=?", ExamDatabase.args(studentId));

        while (cursor.moveToNext()) {
            ResultRow row = new ResultRow();
            ResultRecord result = ExamDatabase.readResult(cursor);
            row.result = result;
            // The title comes from the result record itself, so results show even when no exams
            // row exists.
            row.examId = result.examId;
            row.title = result.title;

            map.put(result.examId, row);
        }

        cursor.close();
        // The LEFT JOIN keeps attempts whose exam row is missing, leaving exam_title null. The
        // join also matches student_id, so another student's exam with the same id cannot supply
        // the title.
        cursor = readableDatabase.rawQuery("SELECT a.*, e.title AS exam_title FROM attempts a LEFT JOIN exams e ON e.id=a.exam_id AND e.student_id=a.student_id WHERE a.student_id=? AND a.status<>?", new String[]{String.valueOf(studentId), "IN_PROGRESS"});

        while (cursor.moveToNext()) {
            AttemptRecord attempt = ExamDatabase.readAttempt(cursor);
            ResultRow row = map.get(attempt.examId);

            if (row == null) {
                row = new ResultRow();
                row.examId = attempt.examId;
                row.title = ExamDatabase.getString(cursor, "exam_title");

                if (row.title == null) {
                    // Fallback title: exam id 42 with no exams row gives "Exam #42".
                    row.title = "Exam #" + attempt.examId;
                }

                map.put(attempt.examId, row);
            }

            // If several attempts share an exam id, the one read last stays on the row, since each
            // assignment replaces the previous one.
            row.attempt = attempt;
        }

        cursor.close();
        // HashMap iteration order is unspecified, so the sort alone fixes the order shown.
        ArrayList rows = new ArrayList(map.values());
        rows.sort(new ResultRowComparator());

        // The list is posted to the UI thread only when isAdded() is true. Otherwise the loaded rows are
        // dropped.
        if (fragment.isAdded()) {
            fragment.requireActivity().runOnUiThread(new DeferredAction(fragment, 7, rows));
        }
    }
}

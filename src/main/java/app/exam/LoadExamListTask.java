package app.exam;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.AttemptRecord;
import app.data.ExamDatabase;
import app.data.ExamListItem;
import app.data.ResultRecord;
import app.ui.DeferredAction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds one row per exam by merging stored results with attempts that are no longer in progress,
 * keyed by exam id.
 */
public final class LoadExamListTask implements Runnable {

    public final ResultsFragment fragment;
    public final ExamDatabase database;
    public final long studentId;

    public LoadExamListTask(ResultsFragment resultsFragment, ExamDatabase examDatabase, long j) {
        this.fragment = resultsFragment;
        this.database = examDatabase;
        this.studentId = j;
    }

    @Override
    public final void run() {
        Cursor rawQuery;
        androidx.fragment.app.Fragment resultsFragment = this.fragment;
        ExamDatabase examDatabase = this.database;

        HashMap<Long, ExamListItem> map = new HashMap<>();
        long j = this.studentId;

        SQLiteDatabase readableDatabase = examDatabase.helper.getReadableDatabase();
        // Results are read first, so their title wins. Attempts read later attach to the existing
        // row.
        rawQuery = readableDatabase.rawQuery("SELECT * FROM results WHERE student_id=?", ExamDatabase.args(j));

        while (rawQuery.moveToNext()) {
            ExamListItem examListItem = new ExamListItem();
            ResultRecord readResult = ExamDatabase.readResult(rawQuery);
            examListItem.result = readResult;
            examListItem.examId = readResult.examId;
            examListItem.title = readResult.title;

            map.put(Long.valueOf(readResult.examId), examListItem);
        }

        rawQuery.close();
        // LEFT JOIN keeps attempts whose exam row is missing. The join also matches student_id, so
        // another student's exam title is never used.
        rawQuery = readableDatabase.rawQuery("SELECT a.*, e.title AS exam_title FROM attempts a LEFT JOIN exams e ON e.id=a.exam_id AND e.student_id=a.student_id WHERE a.student_id=? AND a.status<>?", new String[]{String.valueOf(j), "IN_PROGRESS"});

        while (rawQuery.moveToNext()) {
            AttemptRecord readAttempt = ExamDatabase.readAttempt(rawQuery);
            ExamListItem examListItem = map.get(Long.valueOf(readAttempt.examId));

            // Attempts with no stored result get their own row.
            if (examListItem == null) {
                examListItem = new ExamListItem();
                examListItem.examId = readAttempt.examId;
                examListItem.title = ExamDatabase.getString(rawQuery, "exam_title");

                if (examListItem.title == null) {
                    // Falls back to the id, for example "Exam #42".
                    examListItem.title = "Exam #" + readAttempt.examId;
                }

                map.put(Long.valueOf(readAttempt.examId), examListItem);
            }

            // If an exam has several non-in-progress attempts, the last row read wins.
            examListItem.attempt = readAttempt;
        }

        rawQuery.close();
        ArrayList arrayList = new ArrayList(map.values());
        // HashMap order is arbitrary, so the rows are sorted before display.
        arrayList.sort(new ResultRowComparator());

        // The list is posted to the UI thread only when isAdded() is true. Otherwise the loaded rows are
        // dropped.
        if (resultsFragment.isAdded()) {
            resultsFragment.requireActivity().runOnUiThread(new DeferredAction(resultsFragment, 7, arrayList));
        }
    }
}

/*
 * Loads one stored exam result for the detail screen off the main thread and passes it to the UI
 * thread. It reads the results row for this student and exam, then parses the row's answers JSON
 * with Gson into AnswerResultDto items. It posts a ShowResultTask carrying the record, the answers
 * and the views to fill. If no row exists, it posts a DeferredAction with a message instead. No
 * view is touched from this thread.
 */
package app.exam;

import android.database.Cursor;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ExamDatabase;
import app.data.ResultRecord;
import app.ui.DeferredAction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualenex.student.net.ApiModels;
import com.qualenex.student.ui.ResultDetailActivity;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class LoadResultTask implements Runnable {

    public final long studentId;
    public final TextView statusView;
    public final TextView titleView;
    public final RecyclerView recyclerView;
    public final TextView scoreView;
    public final TextView percentView;
    public final RowAdapter adapter;
    public final CircularProgressIndicator progressView;
    public final TextView dateView;
    public final long examId;
    public final ResultDetailActivity activity;

    public LoadResultTask(ResultDetailActivity activity, long studentId, long examId, TextView titleView, TextView scoreView, TextView statusView, CircularProgressIndicator progressView, TextView percentView, TextView dateView, RowAdapter adapter, RecyclerView recyclerView) {
        this.activity = activity;
        this.studentId = studentId;
        this.examId = examId;
        this.titleView = titleView;
        this.scoreView = scoreView;
        this.statusView = statusView;
        this.progressView = progressView;
        this.percentView = percentView;
        this.dateView = dateView;
        this.adapter = adapter;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run() {
        // Both ids are bound as query arguments; only the first matching row is read.
        Cursor cursor = ExamDatabase.getInstance(activity).helper.getReadableDatabase().rawQuery("SELECT * FROM results WHERE student_id=? AND exam_id=?", ExamDatabase.args(this.studentId, this.examId));
        ResultRecord result = cursor.moveToFirst() ? ExamDatabase.readResult(cursor) : null;
        cursor.close();
        if (result == null) {
            // Without a stored record, the message goes to the activity through DeferredAction on
            // the UI thread, and no ShowResultTask is posted.
            activity.runOnUiThread(new DeferredAction(activity, 5, "No result for this exam is stored on this phone."));
            return;
        }
        List answers = null;
        // Malformed JSON makes Gson throw a RuntimeException. It is swallowed so the header still
        // shows, with an empty answer list.
        try {
            if (result.answersJson != null) {
                // TypeToken.getParameterized builds the List<AnswerResultDto> type at run time so
                // Gson creates AnswerResultDto elements rather than generic maps.
                answers = new Gson().fromJson(new StringReader(result.answersJson), TypeToken.getParameterized(List.class, ApiModels.AnswerResultDto.class).getType());
            }
        } catch (RuntimeException ignored) {
        }
        // A null answersJson or a parse failure becomes an empty list, so ShowResultTask never
        // receives null answers.
        activity.runOnUiThread(new ShowResultTask(activity, this.titleView, result, this.scoreView, this.statusView, this.progressView, this.percentView, this.dateView, this.adapter, answers != null ? answers : new ArrayList(), this.recyclerView));
    }
}

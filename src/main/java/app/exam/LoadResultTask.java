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

/**
 * Runs off the UI thread. It loads one result row and its answer list, then hands both to
 * ShowResultTask on the UI thread.
 */
public final class LoadResultTask implements Runnable {

    public final long studentId;
    public final TextView statusView;
    public final TextView titleView;
    public final RecyclerView recyclerView;
    public final TextView scoreView;
    public final TextView percentView;
    public final ResultsAdapter adapter;
    public final CircularProgressIndicator progressView;
    public final TextView dateView;
    public final long examId;
    public final ResultDetailActivity activity;

    public LoadResultTask(ResultDetailActivity resultDetailActivity, long j, long j2, TextView textView, TextView textView2, TextView textView3, CircularProgressIndicator circularProgressIndicator, TextView textView4, TextView textView5, ResultsAdapter resultsAdapter, RecyclerView recyclerView) {
        this.activity = resultDetailActivity;
        this.studentId = j;
        this.examId = j2;
        this.titleView = textView;
        this.scoreView = textView2;
        this.statusView = textView3;
        this.progressView = circularProgressIndicator;
        this.percentView = textView4;
        this.dateView = textView5;
        this.adapter = resultsAdapter;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run() {
        ResultDetailActivity resultDetailActivity = this.activity;
        // Parameterised on both student and exam id. Only the first matching row is read.
        Cursor rawQuery = ExamDatabase.getInstance(resultDetailActivity).helper.getReadableDatabase().rawQuery("SELECT * FROM results WHERE student_id=? AND exam_id=?", ExamDatabase.args(Long.valueOf(this.studentId), Long.valueOf(this.examId)));
        ResultRecord readResult = rawQuery.moveToFirst() ? ExamDatabase.readResult(rawQuery) : null;
        // Closed before JSON parsing, so the cursor is not held during the slower work.
        rawQuery.close();
        // With no stored result, a different UI task is posted and ShowResultTask never runs.
        if (readResult == null) {
            resultDetailActivity.runOnUiThread(new DeferredAction(resultDetailActivity, 5, "No result for this exam is stored on this phone."));
            return;
        }
        List list = null;
        try {
            // A null answersJson skips parsing. A malformed one throws a RuntimeException that is
            // swallowed. Either way the summary still shows, with no answer rows.
            if (readResult.answersJson != null) {
                list = (List) new Gson().fromJson(new StringReader(readResult.answersJson), TypeToken.getParameterized(List.class, ApiModels.AnswerResultDto.class).getType());
            }
        } catch (RuntimeException ignored) {
        }
        // The adapter always receives a list, never null.
        List listStrict = list != null ? list : new ArrayList();
        resultDetailActivity.runOnUiThread(new ShowResultTask(resultDetailActivity, this.titleView, readResult, this.scoreView, this.statusView, this.progressView, this.percentView, this.dateView, this.adapter, listStrict, this.recyclerView));
    }
}

/*
 * Shows one exam result for the logged-in student, with the exam id taken from the launching
 * intent and the student id from the session store. onCreate applies window styling and bottom
 * insets and sets up a linear RecyclerView with a row adapter. It then hands the header views,
 * score ring, adapter and list to a task on a single-thread executor, which onDestroy shuts down.
 * showStat fills one stat row and optionText maps an answer letter to its option text.
 */
package com.qualenex.student.ui;

import app.exam.AnswerRowBinder;
import app.exam.LoadResultTask;
import app.exam.PaddingInsetsListener;
import app.exam.RowAdapter;
import app.exam.TargetClickListener;

import app.session.SessionStore;

import app.style.StatusStyler;

import viewsupport.SimpleCallback;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualenex.student.R;
import com.qualenex.student.net.ApiModels;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResultDetailActivity extends AppCompatActivity {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusStyler.setupWindow(this);
        setContentView(R.layout.activity_result);
        StatusStyler.applyTopInset(findViewById(R.id.resultHeader));

        View scrollContent = findViewById(R.id.resultContent);
        // Read once, before any insets arrive, and passed to the inset listener as its base value.
        int basePad = scrollContent.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(scrollContent, new PaddingInsetsListener(basePad, 0));

        findViewById(R.id.backButton).setOnClickListener(new TargetClickListener(2, this));

        TextView examTitle       = findViewById(R.id.resultTitle);
        TextView scorePercent    = findViewById(R.id.scorePercent);
        TextView scoreMarks      = findViewById(R.id.scoreMarks);
        TextView passStatus      = findViewById(R.id.passStatus);
        TextView resultDates     = findViewById(R.id.resultDates);
        CircularProgressIndicator progress = findViewById(R.id.scoreRing);
        RecyclerView rv          = findViewById(R.id.list);

        rv.setLayoutManager(new LinearLayoutManager(this));
        RowAdapter resultsAdapter =
                new RowAdapter(new AnswerRowBinder(this), new SimpleCallback(3));
        rv.setAdapter(resultsAdapter);

        // A missing extra yields 0, which is still passed on to the task.
        long examId    = getIntent().getLongExtra("exam_id", 0);
        long studentId = SessionStore.getInstance(this).getStudentId();

        executor.execute(new LoadResultTask(this, studentId, examId,
                examTitle, scoreMarks, passStatus, progress, scorePercent,
                resultDates, resultsAdapter, rv));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown lets a running or queued load finish but rejects new tasks; it does not
        // interrupt work in progress.
        executor.shutdown();
    }

    /**
     * rowId must name a row that contains statIcon, statLabel and statValue views; colorRes is
     * resolved against this activity before it tints the icon.
     */
    public final void showStat(int rowId, int iconRes, int colorRes, String value, String label) {
        View row = findViewById(rowId);
        ImageView icon = row.findViewById(R.id.statIcon);
        icon.setImageResource(iconRes);
        ImageViewCompat.setImageTintList(icon,
                ColorStateList.valueOf(ContextCompat.getColor(this, colorRes)));
        ((TextView) row.findViewById(R.id.statLabel)).setText(label);
        ((TextView) row.findViewById(R.id.statValue)).setText(value);
    }

    /**
     * Letters A–D map to the matching option; a null letter, any other letter (matching is
     * case-sensitive, so "a" gives "") or a null option all return "", e.g. "C" with optionC null
     * yields "".
     */
    public static String optionText(ApiModels.AnswerResultDto r, String letter) {
        if (letter == null) return "";
        switch (letter) {
            case "A": return r.optionA != null ? r.optionA : "";
            case "B": return r.optionB != null ? r.optionB : "";
            case "C": return r.optionC != null ? r.optionC : "";
            case "D": return r.optionD != null ? r.optionD : "";
            default:  return "";
        }
    }

}

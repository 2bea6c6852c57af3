/*
 * Fills the result detail screen on the UI thread after LoadResultTask has read the record and
 * parsed the answers. It sets the title, score, pass status and dates, and fills four stat tiles
 * through the activity. It also animates the progress ring and percent label from zero. The answer
 * list replaces the adapter's items wholesale, then the RecyclerView replays its layout animation.
 */
package app.exam;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ResultRecord;
import app.session.TimeFormat;

import com.qualenex.student.R;
import com.qualenex.student.ui.ResultDetailActivity;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.List;

public final class ShowResultTask implements Runnable {

    public final List answers;
    public final TextView statusView;
    public final TextView titleView;
    public final ResultDetailActivity activity;
    public final RecyclerView recyclerView;
    public final TextView scoreView;
    public final TextView percentView;
    public final CircularProgressIndicator progressView;
    public final TextView dateView;
    public final ResultRecord result;
    public final RowAdapter adapter;

    public ShowResultTask(ResultDetailActivity activity, TextView titleView, ResultRecord result, TextView scoreView, TextView statusView, CircularProgressIndicator progressView, TextView percentView, TextView dateView, RowAdapter adapter, List answers, RecyclerView recyclerView) {
        this.activity = activity;
        this.titleView = titleView;
        this.result = result;
        this.scoreView = scoreView;
        this.statusView = statusView;
        this.progressView = progressView;
        this.percentView = percentView;
        this.dateView = dateView;
        this.adapter = adapter;
        this.answers = answers;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run() {
        this.titleView.setText(result.title);
        this.scoreView.setText(ExamListFragment.formatNumber(result.score) + " / " + ExamListFragment.formatNumber(result.totalMarks) + " marks");
        this.statusView.setText(result.passed ? "\uD83C\uDF89  PASSED" : "NOT PASSED");
        this.statusView.setTextColor(ContextCompat.getColor(activity, result.passed ? R.color.success : R.color.error));
        float percentage = (float) result.percentage;
        // Clamping keeps the ring within 0–100, so 112 animates to 100 and -5 to 0.
        // ScoreEndListener still gets the raw value, so the final label can read outside that
        // range.
        float clamped = Math.max(0.0f, Math.min(100.0f, percentage));
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, clamped);
        animator.setDuration(1100L);
        animator.setStartDelay(150L);
        // The ring fills for 1100 ms after a 150 ms delay, slowing toward the end.
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(new ScoreAnimatorUpdateListener(this.progressView, this.percentView));
        // The end listener overwrites the last frame's whole-number label with the exact value at
        // up to one decimal.
        animator.addListener(new ScoreEndListener(this.percentView, percentage));
        animator.start();
        // Rank shows as "rank/rankTotal", such as "3/40"; the three counts below show as plain
        // integers.
        activity.showStat(R.id.statRank, R.drawable.ic_leaderboard, R.color.warning, result.rank + "/" + result.rankTotal, "Rank");
        activity.showStat(R.id.statCorrect, R.drawable.ic_check_circle, R.color.success, String.valueOf(result.correctCount), "Correct");
        activity.showStat(R.id.statWrong, R.drawable.ic_wrong, R.color.error, String.valueOf(result.wrongCount), "Wrong");
        activity.showStat(R.id.statSkipped, R.drawable.ic_skip, R.color.text_primary, String.valueOf(result.skippedCount), "Skipped");
        this.dateView.setText("Submitted " + TimeFormat.formatTimestamp(result.submittedAt) + "  ·  Declared " + TimeFormat.formatTimestamp(result.declaredAt));
        // Clearing before adding means a repeated run shows only the new answers, with no
        // duplicates.
        adapter.items.clear();
        adapter.items.addAll(answers);
        // Every row is rebound because the whole list was replaced.
        adapter.notifyDataSetChanged();
        this.recyclerView.scheduleLayoutAnimation();
    }
}

package app.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

import app.data.ResultRecord;
import app.data.ResultRow;
import app.exam.ExamListFragment;
import app.exam.ResultsFragment;

import java.util.List;

/**
 * Work handed to the UI thread, picked by kind. target and data are cast per kind: 5 an activity
 * (the exam or result screen) and the message shown before it closes, 6 the exam list and its
 * exams, 7 the results list and its rows, 8 the focused view and the scrolling parent that keeps
 * it above the keyboard.
 */
public final class DeferredAction implements Runnable {
    public final Object target;
    public final int kind;
    public final Object data;

    public DeferredAction(Object target, int kind, Object data) {
        this.target = target;
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5:
                // The message stays up as a toast while the screen closes.
                Toast.makeText((Activity) target, (String) data, Toast.LENGTH_LONG).show();
                ((Activity) target).finish();
                return;
            case 6:
            {
                ExamListFragment examList = (ExamListFragment) target;
                List<?> exams = (List<?>) data;
                examList.adapter.items.clear();
                examList.adapter.items.addAll(exams);
                examList.adapter.notifyDataSetChanged();
                // The empty state shows only with no exam; the refresh spinner stops either way.
                examList.empty.setVisibility(exams.isEmpty() ? View.VISIBLE : View.GONE);
                examList.refreshing = false;
                examList.refresh.setRefreshing(false);
            }
                return;
            case 7:
            {
                ResultsFragment results = (ResultsFragment) target;
                List<?> rows = (List<?>) data;
                results.resultsAdapter.items.clear();
                results.resultsAdapter.items.addAll(rows);
                results.resultsAdapter.notifyDataSetChanged();
                // The empty state shows only with no row; the refresh spinner stops either way.
                results.emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                // The summary counts the declared results and the passes among them; it hides with
                // the list empty.
                int declared = 0;
                int passed = 0;
                for (Object row : rows) {
                    ResultRecord result = ((ResultRow) row).result;
                    if (result == null) continue;
                    declared++;
                    if (result.passed) passed++;
                }
                results.summaryText.setText(declared + " declared  •  " + passed + " passed");
                results.summaryText.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
                results.loaded = true;
                results.swipeRefresh.setRefreshing(false);
            }
                return;
            default:
                // The focused view asks its parents, the scrolling one among them, to bring all of it
                // on screen above the keyboard.
                View focusedView = (View) target;
                focusedView.requestRectangleOnScreen(new Rect(0, 0, focusedView.getWidth(), focusedView.getHeight()));
                return;
        }
    }
}

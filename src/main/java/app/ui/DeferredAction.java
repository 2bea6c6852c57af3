package app.ui;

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
                android.widget.Toast.makeText((android.app.Activity) target, (String) data, android.widget.Toast.LENGTH_LONG).show();
                ((android.app.Activity) target).finish();
                return;
            case 6:
            {
                app.exam.ExamListFragment examList = (app.exam.ExamListFragment) target;
                java.util.List<?> exams = (java.util.List<?>) data;
                examList.adapter.items.clear();
                examList.adapter.items.addAll(exams);
                examList.adapter.notifyDataSetChanged();
                // The empty state shows only with no exam; the refresh spinner stops either way.
                examList.empty.setVisibility(exams.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
                examList.refreshing = false;
                examList.refresh.setRefreshing(false);
            }
                return;
            case 7:
            {
                app.exam.ResultsFragment results = (app.exam.ResultsFragment) target;
                java.util.List<?> rows = (java.util.List<?>) data;
                results.resultsAdapter.items.clear();
                results.resultsAdapter.items.addAll(rows);
                results.resultsAdapter.notifyDataSetChanged();
                // The empty state shows only with no row; the refresh spinner stops either way.
                results.emptyView.setVisibility(rows.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
                // The summary counts the declared results and the passes among them; it hides with
                // the list empty.
                int declared = 0;
                int passed = 0;
                for (Object row : rows) {
                    app.data.ResultRecord result = ((app.data.ResultRow) row).result;
                    if (result == null) continue;
                    declared++;
                    if (result.passed) passed++;
                }
                results.summaryText.setText(declared + " declared  •  " + passed + " passed");
                results.summaryText.setVisibility(rows.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
                results.loaded = true;
                results.swipeRefresh.setRefreshing(false);
            }
                return;
            default:
                // The focused view asks its parents, the scrolling one among them, to bring all of it
                // on screen above the keyboard.
                android.view.View focusedView = (android.view.View) target;
                focusedView.requestRectangleOnScreen(new android.graphics.Rect(0, 0, focusedView.getWidth(), focusedView.getHeight()));
                return;
        }
    }
}

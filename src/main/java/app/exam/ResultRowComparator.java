package app.exam;

import app.data.ResultRow;

import java.util.Comparator;

/**
 * Row order of the results list: declared results first, latest declaration on top; then the
 * submissions without a result, latest submission on top.
 */
public final class ResultRowComparator implements Comparator<ResultRow> {
    @Override
    public int compare(ResultRow a, ResultRow b) {
        if ((a.result == null) != (b.result == null)) return a.result != null ? -1 : 1;
        if (a.result != null) return Long.compare(b.result.declaredAt, a.result.declaredAt);
        // Rows without a result were built from an attempt, so attempt is set.
        return Long.compare(b.attempt.submittedAt, a.attempt.submittedAt);
    }
}

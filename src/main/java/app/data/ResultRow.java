package app.data;

/** One row of the results list: a stored result, a finished attempt, or both. */
public final class ResultRow {
    public long examId;
    public String title;
    public ResultRecord result;
    public AttemptRecord attempt;
}

/*
 * Holds one stored result as ExamDatabase.readResult fills it, each field taken from the results
 * column of the same meaning, times in epoch millis.
 */
package app.data;

public final class ResultRecord {
    public long examId;
    public String title;
    public double score;
    public double totalMarks;
    public double percentage;
    public boolean passed;
    public int rank;
    public int rankTotal;
    public int correctCount;
    public int wrongCount;
    public int skippedCount;
    public long submittedAt;
    public long declaredAt;
    public String answersJson;
}

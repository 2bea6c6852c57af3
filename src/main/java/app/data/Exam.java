package app.data;

/** One exam row of the signed-in student; downloaded and resultDeclared come from the list query. */
public final class Exam {
    public long id;
    public String title;
    public String subject;
    public int durationMinutes;
    public int questionCount;
    public double totalMarks;
    public long startTime;
    public long endTime;
    public boolean shuffle;
    public boolean downloaded;
    public boolean resultDeclared;
    public boolean autoSubmitted;
    public AttemptRecord attempt;
}

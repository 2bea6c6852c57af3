package app.data;

/** One attempt made on this phone; status is IN_PROGRESS, SUBMITTED, UPLOADED or REJECTED. */
public final class AttemptRecord {
    public String clientId;
    public long examId;
    public String status;
    public long elapsedMs;
    public long lastTickAt;
    public int currentIndex;
    public String questionOrder;
    public long submittedAt;
    public String rejectionReason;
    public boolean autoSubmitted;
}

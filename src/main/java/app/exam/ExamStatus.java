package app.exam;

import app.data.AttemptRecord;
import app.data.Exam;
import app.session.ServerClock;
import app.session.TimeFormat;

/**
 * Where an exam stands for this student, as the exam list shows it. state runs 1..8 and
 * ordinal(state) is 0 in progress, 1 open now, 2 not on this phone, 3 result declared, 4 ended,
 * 5 upcoming, 6 submitted (auto or by hand), 7 rejected. label names it; detail says what it means.
 */
public final class ExamStatus {
    public final int state;
    public final String label;
    public final String detail;

    public ExamStatus(int state, String label, String detail) {
        this.state = state;
        this.label = label;
        this.detail = detail;
    }

    public static int ordinal(int state) {
        return state - 1;
    }

    /** A declared result comes first, then this phone's attempt, then the exam's window. */
    public static ExamStatus of(Exam exam) {
        AttemptRecord attempt = exam.attempt;
        if (exam.resultDeclared) {
            return new ExamStatus(4, "Result declared", "Your result is out. See it in the Results tab.");
        }
        if (attempt != null) {
            if ("IN_PROGRESS".equals(attempt.status)) {
                return new ExamStatus(1, "In progress", "Tap to continue where you left off.");
            }
            if ("REJECTED".equals(attempt.status)) {
                return new ExamStatus(8, "Not accepted", attempt.rejectionReason);
            }
            return new ExamStatus(7, exam.autoSubmitted ? "Auto-submitted" : "Submitted",
                    "SUBMITTED".equals(attempt.status) ? "Saved on this phone. Uploads automatically when online."
                            : "Uploaded ✓  Waiting for result declaration.");
        }
        long now = ServerClock.currentTime();
        if (now < exam.startTime) {
            return new ExamStatus(6, "Upcoming", "Starts " + TimeFormat.formatTimestamp(exam.startTime));
        }
        if (now > exam.endTime) {
            return new ExamStatus(5, "Ended", "Ended " + TimeFormat.formatTimestamp(exam.endTime) + " without an attempt on this phone.");
        }
        if (!exam.downloaded) {
            return new ExamStatus(3, "Not on this phone", "The questions are not on this phone yet. Pull down to refresh while online.");
        }
        return new ExamStatus(2, "Open now", "Ends " + TimeFormat.formatTimestamp(exam.endTime));
    }
}

package app.exam;

import app.data.AttemptRecord;
import app.data.Exam;

import com.qualenex.student.ui.ExamActivity;

import java.util.ArrayList;
import java.util.HashMap;

// Main thread
public final class ExamLoadedRunnable implements Runnable {
    public final ExamActivity activity;
    public final Exam exam;
    public final AttemptRecord attempt;
    public final ArrayList questions;
    public final HashMap answers;

    @Override public final void run() {
        // The load can end after the user has left. onDestroy has already removed the screen's
        // callbacks and shut its executor, so a clock started now would tick on and fail at its
        // next save; nothing is applied.
        if (activity.isDestroyed()) return;
        // LoadExamTask passed every gate before posting this, so the exam,
        // questions and attempt are all present.
        activity.exam = exam;
        activity.attempt = attempt;
        // These lists are cleared and refilled rather than replaced, so anything holding them sees
        // the new contents.
        activity.questions.clear();
        activity.questions.addAll(questions);
        activity.answers.clear();
        activity.answers.putAll(answers);
        // Resume from the persisted attempt state.
        activity.activeMillis = attempt.elapsedMs;
        activity.lastTickMillis = attempt.lastTickAt;
        // Clamps the stored index to the list. With 10 questions, 12 becomes 9 and -1 becomes 0.
        activity.currentIndex = Math.max(0, Math.min(
                attempt.currentIndex, activity.questions.size() - 1));

        activity.title.setText(exam.title);
        activity.progressIndicator.setMax(activity.questions.size());
        activity.renderQuestion();

        // Start the clock (stop any previous run's callbacks first).
        activity.handler.removeCallbacks(activity.tickRunnable);
        // Without the removal, a second load would leave two copies of the tick queued.
        activity.handler.post(activity.tickRunnable);
    }

    public ExamLoadedRunnable(ExamActivity examActivity, Exam exam, AttemptRecord attempt,
            ArrayList questions, HashMap answers) {
        activity = examActivity;
        this.exam = exam;
        this.attempt = attempt;
        this.questions = questions;
        this.answers = answers;
    }
}

/*
 * Loads an exam for one student on a background thread and then hands the result to the main
 * thread. It reads the exam row, its attempt and its questions in sort_order then id order. It
 * then checks whether the exam can be taken and, if not, posts a DeferredAction of kind 5 with a
 * message. If no attempt exists yet, it inserts one that records the display order of the
 * questions. Finally it puts the questions in that stored order, loads the attempt's answers and
 * posts an ExamLoadedRunnable with everything.
 */
package app.exam;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.data.AttemptRecord;
import app.data.Exam;
import app.data.ExamDatabase;
import app.data.Question;
import app.session.ServerClock;
import app.session.TimeFormat;
import app.ui.DeferredAction;

import com.qualenex.student.ui.ExamActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

// Background load, then apply on main thread.
public final class LoadExamTask implements Runnable {
    public final ExamActivity activity;
    public final long studentId;
    public final long examId;

    @Override public final void run() {
        ExamDatabase database = activity.database;

        Exam exam = null;
        {
            // Besides the exam's own columns, the query returns the question count as dl and a
            // constant 0 as rd, both of which ExamDatabase.readExam receives.
            Cursor c = database.helper.getReadableDatabase().rawQuery(
            "SELECT e.*, (SELECT COUNT(*) FROM questions q WHERE q.exam_id=e.id) AS dl, 0 AS rd"
                            + " FROM exams e WHERE e.student_id=?"
                    + " AND e.id=?",
                                ExamDatabase.args(studentId, examId));
            if (c.moveToFirst()) {
                exam = ExamDatabase.readExam(c);
            }
            c.close();
        }
        // The attempt is looked up only when the exam row exists.
        if (exam != null) exam.attempt = database.findAttempt(studentId, examId);

        ArrayList<Question> questions = new ArrayList<>();
        if (exam != null) {
            Cursor c = 
                database.helper.getReadableDatabase()
                            .rawQuery("SELECT * FROM questions WHERE exam_id=? ORDER BY sort_order, id",
                                            ExamDatabase.args(examId));
            while (c.moveToNext())
                {
                    Question question = new Question();
                    question.id = ExamDatabase.getLong(c, "id");
                    question.text = ExamDatabase.getString(c, "text");
                    question.optionA = ExamDatabase.getString(c, "option_a");
                    question.optionB = ExamDatabase.getString(c, "option_b");
                    question.optionC = ExamDatabase.getString(c, "option_c");
                    question.optionD = ExamDatabase.getString(c, "option_d");
                    question.marks = ExamDatabase.getDouble(c, "marks");
                    question.negativeMarks = ExamDatabase.getDouble(c, "negative_marks");
                    questions.add(question);
                }
            c.close();
        }

        // Gate the exam: it must be on this phone, not already submitted, and
        // within its time window. The window is only enforced before an attempt
        // exists, so a student who already started can finish even if it closes.
        long now = ServerClock.currentTime();
        String blocker = null;
        // The checks run in order, and the first that matches wins. Example: with no attempt,
        // startTime 1000 and now 900, the first two checks pass and the "hasn't started" message
        // is chosen. An attempt whose status is anything other than IN_PROGRESS blocks the exam
        // whatever the time.
        if (exam == null || questions.isEmpty()) {
                blocker = "This exam isn't available on this phone yet.";
        } else if (exam.attempt != null && !"IN_PROGRESS".equals(exam.attempt.status)) {
                blocker = "You have already submitted this exam.";
        } else if (exam.attempt == null && now < exam.startTime) {
                blocker = "The exam hasn't started yet. It starts "
                            + TimeFormat.formatTimestamp(exam.startTime) + ".";
        } else if (exam.attempt == null && now > exam.endTime) {
                blocker = "This exam has ended.";
        }
        if (blocker != null) {
            // On a blocker, only the message is posted and no attempt is created.
            activity.handler.post(new DeferredAction(activity, 5, blocker));
            return;
        }

        AttemptRecord attemptState = exam.attempt;
        if (attemptState == null) {
            // Resolve this student's display order, then record the attempt.
            ArrayList<Long> ids = new ArrayList<>();
            for (Question q : questions) ids.add(q.id);
            // The shuffle happens only when a new attempt is made, and the result is stored as
            // question_order, so reopening the exam keeps the same order.
            if (exam.shuffle) Collections.shuffle(ids);
            String order = TextUtils.join(",", ids);
            // The attempt is looked up again just before inserting, and a row is inserted only if
            // none is found. insertOrThrow throws if the insert fails.
            attemptState = database.findAttempt(studentId, examId);
            if (attemptState == null) {
                ContentValues values = new ContentValues();
                values.put("client_id", UUID.randomUUID().toString());
                values.put("exam_id", examId);
                values.put("student_id", studentId);
                values.put("status", "IN_PROGRESS");
                values.put("started_at", now);
                values.put("elapsed_ms", 0);
                values.put("last_tick_at", now);
                values.put("current_index", 0);
                values.put("question_order", order);
                database.helper.getWritableDatabase().insertOrThrow("attempts", null, values);
                // The new row is read back so that attemptState holds the stored values, including
                // the generated client_id.
                attemptState = database.findAttempt(studentId, examId);
            }
        }

        // Order the questions according to the persisted attempt order.
        HashMap<Long, Question> byId = new HashMap<>();
        for (Question q : questions) byId.put(q.id, q);
        ArrayList<Question> ordered = new ArrayList<>();
        // Example: a stored order of "7,3,9" with questions 3, 7, 9 and 12 gives 7, 3, 9, then 12.
        // Removing each id from the map means a repeated id is added only once and an id with no
        // question is skipped. A part that is not a number makes Long.parseLong throw.
        if (attemptState.questionOrder != null && !attemptState.questionOrder.isEmpty()) {
            for (String part : attemptState.questionOrder.split(",")) {
                Question found = byId.remove(Long.parseLong(part));
                if (found != null) ordered.add(found);
            }
        }
        // Leftover questions are appended in HashMap iteration order, which is not defined.
        ordered.addAll(byId.values()); // anything not in the stored order

        // This student's answers for that attempt.
        HashMap answers = database.loadAnswers(attemptState.clientId);
        // Posting through the activity's handler applies the loaded state on the main thread.
        activity.handler.post(new ExamLoadedRunnable(activity, exam, attemptState, ordered, answers));
    }

    public LoadExamTask(ExamActivity activity, long studentId, long examId) {
        this.activity = activity;
        this.studentId = studentId;
        this.examId = examId;
    }
}

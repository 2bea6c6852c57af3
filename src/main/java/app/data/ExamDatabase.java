/*
 * Keeps exams, questions, attempts, answers and results in one SQLite file and maps rows to Exam,
 * AttemptRecord and ResultRecord. Server lists arrive through storeExams and storeResults, each of
 * which replaces one student's rows inside a transaction. Attempts move from IN_PROGRESS to
 * SUBMITTED through finishAttempt or closeExpired. submittedAttempts reads them back for upload,
 * and recordUpload ends them as UPLOADED or REJECTED. Callers share one instance from getInstance,
 * and other loaders that run their own queries reuse the static args and get helpers.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.session.TimeFormat;

import com.google.gson.Gson;
import com.qualenex.student.net.ApiModels;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The exam store on this phone. Timestamps are epoch millis; exams and results are kept per
 * student, questions per exam, answers per attempt (client_id).
 */
public final class ExamDatabase {
    /**
     * The shared instance, created lazily by the first getInstance call and kept for the life of
     * the process.
     */
    public static ExamDatabase instance;

    /**
     * Opens exams.db at schema version 1; onCreate builds the tables the first time a readable or
     * writable database is requested, and other classes also query through this helper directly.
     */
    public final SQLiteOpenHelper helper;

    public ExamDatabase(Context context) {
        helper = new SQLiteOpenHelper(context, "exams.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                // The composite key stores the same exam id once per student, so two students
                // signing in on one phone keep separate exam rows.
                db.execSQL("CREATE TABLE exams (id INTEGER NOT NULL, student_id INTEGER NOT NULL, title TEXT,"
                        + " subject TEXT, duration_minutes INTEGER, question_count INTEGER, total_marks REAL,"
                        + " start_at INTEGER, end_at INTEGER, shuffle INTEGER, PRIMARY KEY (id, student_id))");
                // Questions are keyed by their own id alone and grouped by exam_id; sort_order is
                // written but no method here reads it back.
                db.execSQL("CREATE TABLE questions (id INTEGER PRIMARY KEY, exam_id INTEGER, sort_order INTEGER,"
                        + " text TEXT, option_a TEXT, option_b TEXT, option_c TEXT, option_d TEXT, marks REAL,"
                        + " negative_marks REAL)");
                // One row per attempt, keyed by the client_id string; elapsed_ms plus the time
                // since last_tick_at gives the time used, as closeExpired computes it.
                db.execSQL("CREATE TABLE attempts (client_id TEXT PRIMARY KEY, exam_id INTEGER, student_id INTEGER,"
                        + " status TEXT, started_at INTEGER, elapsed_ms INTEGER, last_tick_at INTEGER,"
                        + " current_index INTEGER, question_order TEXT, submitted_at INTEGER,"
                        + " auto_submitted INTEGER DEFAULT 0, rejection_reason TEXT)");
                // The UNIQUE pair allows at most one answer row per question per attempt; selected
                // may be NULL for a cleared answer.
                db.execSQL("CREATE TABLE answers (client_id TEXT, question_id INTEGER, selected TEXT,"
                        + " updated_at INTEGER, UNIQUE (client_id, question_id))");
                // Keyed by student and exam, so each student holds at most one result per exam.
                db.execSQL("CREATE TABLE results (student_id INTEGER, exam_id INTEGER, title TEXT, score REAL,"
                        + " total_marks REAL, percentage REAL, passed INTEGER, rank INTEGER, rank_total INTEGER,"
                        + " correct_count INTEGER, wrong_count INTEGER, skipped_count INTEGER, submitted_at INTEGER,"
                        + " declared_at INTEGER, answers_json TEXT, PRIMARY KEY (student_id, exam_id))");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Synchronized so two threads calling at once cannot both construct an instance; the
     * application context is passed so the static field holds no Activity.
     */
    public static synchronized ExamDatabase getInstance(Context context) {
        if (instance == null) instance = new ExamDatabase(context.getApplicationContext());
        return instance;
    }

    /**
     * Turns each value into its String.valueOf text for selection arguments, so a long 42 becomes
     * "42" and a null element becomes the text "null" rather than SQL NULL.
     */
    public static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = String.valueOf(values[i]);
        return out;
    }

    /**
     * These four getters look a column up by name; getColumnIndexOrThrow throws
     * IllegalArgumentException when the cursor has no such column.
     */
    public static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    public static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    public static double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /** Reads an exams row that also carries dl (questions on the phone) and rd (stored results). */
    public static Exam readExam(Cursor c) {
        // attempt and autoSubmitted are left unset here, for the caller to fill.
        Exam e = new Exam();
        e.id = getLong(c, "id");
        e.title = getString(c, "title");
        e.subject = getString(c, "subject");
        e.durationMinutes = getInt(c, "duration_minutes");
        e.questionCount = getInt(c, "question_count");
        e.totalMarks = getDouble(c, "total_marks");
        e.startTime = getLong(c, "start_at");
        e.endTime = getLong(c, "end_at");
        e.shuffle = getInt(c, "shuffle") != 0;
        // dl and rd are read as counts, so any positive number means true; a query that does not
        // select these two aliases makes this throw.
        e.downloaded = getInt(c, "dl") > 0;
        e.resultDeclared = getInt(c, "rd") > 0;
        return e;
    }

    public static AttemptRecord readAttempt(Cursor c) {
        AttemptRecord a = new AttemptRecord();
        a.clientId = getString(c, "client_id");
        a.examId = getLong(c, "exam_id");
        a.status = getString(c, "status");
        a.elapsedMs = getLong(c, "elapsed_ms");
        a.lastTickAt = getLong(c, "last_tick_at");
        a.currentIndex = getInt(c, "current_index");
        a.questionOrder = getString(c, "question_order");
        a.submittedAt = getLong(c, "submitted_at");
        a.rejectionReason = getString(c, "rejection_reason");
        a.autoSubmitted = getInt(c, "auto_submitted") != 0;
        return a;
    }

    public static ResultRecord readResult(Cursor c) {
        ResultRecord r = new ResultRecord();
        r.examId = getLong(c, "exam_id");
        r.title = getString(c, "title");
        r.score = getDouble(c, "score");
        r.totalMarks = getDouble(c, "total_marks");
        r.percentage = getDouble(c, "percentage");
        r.passed = getInt(c, "passed") != 0;
        r.rank = getInt(c, "rank");
        r.rankTotal = getInt(c, "rank_total");
        r.correctCount = getInt(c, "correct_count");
        r.wrongCount = getInt(c, "wrong_count");
        r.skippedCount = getInt(c, "skipped_count");
        r.submittedAt = getLong(c, "submitted_at");
        r.declaredAt = getLong(c, "declared_at");
        r.answersJson = getString(c, "answers_json");
        return r;
    }

    public AttemptRecord findAttempt(long studentId, long examId) {
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM attempts WHERE student_id=? AND exam_id=?", args(studentId, examId));
        // When several rows match, moveToFirst takes whichever row SQLite returns first; no match
        // gives null.
        AttemptRecord a = c.moveToFirst() ? readAttempt(c) : null;
        c.close();
        return a;
    }

    /** Question id to chosen letter; a cleared answer (NULL) is left out. */
    public HashMap<Long, String> loadAnswers(String clientId) {
        HashMap<Long, String> answers = new HashMap<>();
        // Cleared answers are filtered in SQL, so the map holds only chosen letters, and the
        // UNIQUE pair means each question id appears once.
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT question_id, selected FROM answers WHERE client_id=? AND selected IS NOT NULL", args(clientId));
        while (c.moveToNext()) answers.put(c.getLong(0), c.getString(1));
        c.close();
        return answers;
    }

    public void finishAttempt(String clientId, long elapsedMs, long finishedAt) {
        ContentValues v = new ContentValues();
        v.put("status", "SUBMITTED");
        v.put("elapsed_ms", elapsedMs);
        v.put("submitted_at", finishedAt);
        // The status guard makes this a no-op unless the attempt is still IN_PROGRESS, so a second
        // call cannot overwrite the first submitted_at or elapsed time.
        helper.getWritableDatabase().update("attempts", v, "client_id=? AND status=?", args(clientId, "IN_PROGRESS"));
    }

    /** Submits, as auto-submitted, each attempt in progress whose exam has ended or whose time is used up. */
    public int closeExpired(long studentId, long now) {
        ContentValues v = new ContentValues();
        v.put("status", "SUBMITTED");
        v.put("auto_submitted", 1);
        v.put("submitted_at", now);
        // Example: a 30-minute exam allows 1,800,000 ms; an attempt with elapsed_ms 1,500,000
        // whose last tick was 300,000 ms before now reaches 1,800,000 and is closed. elapsed_ms
        // itself is not updated, and the return value is the number of rows changed.
        return helper.getWritableDatabase().update("attempts", v, "student_id=? AND status=? AND EXISTS (SELECT 1"
                + " FROM exams e WHERE e.id=attempts.exam_id AND e.student_id=attempts.student_id AND (? > e.end_at"
                + " OR attempts.elapsed_ms + (? - attempts.last_tick_at) >= e.duration_minutes * 60000))",
                args(studentId, "IN_PROGRESS", now, now));
    }

    /** Attempts submitted on this phone and not yet uploaded. */
    public int countPending(long studentId) {
        // The COUNT comes back as a long and is narrowed to int by the cast.
        return (int) DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                "SELECT COUNT(*) FROM attempts WHERE student_id=? AND status=?", args(studentId, "SUBMITTED"));
    }

    /** Replaces the student's exams; questions are replaced for the exams that include them. */
    public void storeExams(long studentId, List<ApiModels.ExamDto> exams) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Everything runs in one transaction: endTransaction rolls back unless
        // setTransactionSuccessful was reached, so any exception leaves the old rows in place.
        db.beginTransaction();
        try {
            // Exams missing from the new list disappear, but their question rows are not deleted
            // here.
            db.delete("exams", "student_id=?", args(studentId));
            for (ApiModels.ExamDto d : exams) {
                ContentValues v = new ContentValues();
                v.put("id", d.id);
                v.put("student_id", studentId);
                v.put("title", d.title);
                // The DTO's description is stored in the subject column.
                v.put("subject", d.description);
                v.put("duration_minutes", d.durationMinutes);
                v.put("question_count", d.questionCount);
                v.put("total_marks", d.totalMarks);
                v.put("start_at", TimeFormat.parse(d.startAt));
                v.put("end_at", TimeFormat.parse(d.endAt));
                v.put("shuffle", d.shuffleQuestions ? 1 : 0);
                // insertOrThrow throws on an exam id listed twice for this student, which aborts
                // the whole replacement.
                db.insertOrThrow("exams", null, v);
                // Without included questions the stored ones stay, so an exam already on the phone
                // keeps its questions after a refresh.
                if (!d.questionsIncluded || d.questions == null) continue;
                // This exam's old questions are removed first, so questions dropped on the server
                // do not linger.
                db.delete("questions", "exam_id=?", args(d.id));
                for (ApiModels.QuestionDto q : d.questions) {
                    ContentValues qv = new ContentValues();
                    qv.put("id", q.id);
                    qv.put("exam_id", d.id);
                    qv.put("sort_order", q.sortOrder);
                    qv.put("text", q.text);
                    qv.put("option_a", q.optionA);
                    qv.put("option_b", q.optionB);
                    qv.put("option_c", q.optionC);
                    qv.put("option_d", q.optionD);
                    qv.put("marks", q.marks);
                    qv.put("negative_marks", q.negativeMarks);
                    // CONFLICT_REPLACE overwrites a row whose question id is already stored, even
                    // under another exam.
                    db.insertWithOnConflict("questions", null, qv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Replaces the student's results; each result's answers are kept as JSON. */
    public void storeResults(long studentId, List<ApiModels.ResultDto> results) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Gson gson = new Gson();
        db.beginTransaction();
        try {
            // Results missing from the new list are dropped; the transaction keeps the old set if
            // anything fails.
            db.delete("results", "student_id=?", args(studentId));
            for (ApiModels.ResultDto r : results) {
                ContentValues v = new ContentValues();
                v.put("student_id", studentId);
                v.put("exam_id", r.examId);
                v.put("title", r.examTitle);
                v.put("score", r.score);
                v.put("total_marks", r.maxScore);
                v.put("percentage", r.percentage);
                v.put("passed", r.passed ? 1 : 0);
                v.put("rank", r.rank);
                v.put("rank_total", r.totalCandidates);
                v.put("correct_count", r.correctCount);
                v.put("wrong_count", r.wrongCount);
                v.put("skipped_count", r.unansweredCount);
                v.put("submitted_at", TimeFormat.parse(r.submittedAt));
                v.put("declared_at", TimeFormat.parse(r.declaredAt));
                // A null answers list is stored as SQL NULL rather than as JSON text.
                v.put("answers_json", r.answers == null ? null : gson.toJson(r.answers));
                // If the list names the same exam twice, the primary key and CONFLICT_REPLACE keep
                // the later entry.
                db.insertWithOnConflict("results", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The student's SUBMITTED attempts, ready for upload. */
    public List<ApiModels.SubmitAttemptDto> submittedAttempts(long studentId, String deviceId) {
        List<ApiModels.SubmitAttemptDto> out = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM attempts WHERE student_id=? AND status=?", args(studentId, "SUBMITTED"));
        while (c.moveToNext()) {
            ApiModels.SubmitAttemptDto d = new ApiModels.SubmitAttemptDto();
            d.clientAttemptId = getString(c, "client_id");
            d.examId = getLong(c, "exam_id");
            d.deviceId = deviceId;
            // Instant.toString gives ISO-8601 text in UTC with a trailing Z.
            d.startedAt = Instant.ofEpochMilli(getLong(c, "started_at")).toString();
            d.submittedAt = Instant.ofEpochMilli(getLong(c, "submitted_at")).toString();
            d.answers = new ArrayList<>();
            // Answers come from loadAnswers, so cleared answers are not sent and their order
            // follows the HashMap rather than the questions.
            for (Map.Entry<Long, String> a : loadAnswers(d.clientAttemptId).entrySet()) {
                d.answers.add(new ApiModels.AnswerDto(a.getKey(), a.getValue()));
            }
            out.add(d);
        }
        c.close();
        return out;
    }

    /** Accepted uploads become UPLOADED; rejected ones REJECTED with the server's message. */
    public void recordUpload(String clientId, boolean accepted, String message) {
        ContentValues v = new ContentValues();
        v.put("status", accepted ? "UPLOADED" : "REJECTED");
        // Only a rejection writes the message; an accepted upload leaves any earlier
        // rejection_reason as it was.
        if (!accepted) v.put("rejection_reason", message);
        // There is no status guard, so the row is updated whatever state it is in.
        helper.getWritableDatabase().update("attempts", v, "client_id=?", args(clientId));
    }
}

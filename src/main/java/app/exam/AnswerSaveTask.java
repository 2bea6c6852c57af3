/*
 * Saves one answer as a row in the answers table, made of the attempt's client id, the question
 * id, the chosen letter and a timestamp. The insert uses CONFLICT_REPLACE, so a row that clashes
 * on a unique constraint is replaced rather than making the insert fail.
 */
package app.exam;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.data.Question;

import com.qualenex.student.ui.ExamActivity;

public final class AnswerSaveTask implements Runnable {
    public final ExamActivity activity;
    public final String clientId;
    public final Question question;
    public final String selected;
    public final long updatedAt;

    @Override public final void run() {
        ContentValues values = new ContentValues();
        values.put("client_id", clientId);
        values.put("question_id", question.id);

        // A null choice is written as an explicit SQL NULL, so a replacing row clears any letter
        // saved earlier.
        if (selected == null) {
            values.putNull("selected");
        } else values.put("selected", selected);
        values.put("updated_at", updatedAt);
        activity.database.helper.getWritableDatabase().insertWithOnConflict(
                "answers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public AnswerSaveTask(ExamActivity activity, String clientId, Question question, String selected,
            long updatedAt) {
        this.activity = activity;
        this.clientId = clientId;
        this.question = question;
        this.selected = selected;
        this.updatedAt = updatedAt;
    }
}

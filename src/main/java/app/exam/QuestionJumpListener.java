/*
 * Handles a tap on one numbered cell of the question palette. It closes the palette sheet and then
 * shows the question at the index fixed when the listener was made.
 */
package app.exam;

import android.view.View;

import com.qualenex.student.ui.ExamActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class QuestionJumpListener implements View.OnClickListener {
    public final ExamActivity activity;
    public final BottomSheetDialog dialog;
    public final int index;

    @Override public final void onClick(View v) {
        // close the palette, then jump
        dialog.dismiss();
        activity.showQuestion(index);
    }

    public QuestionJumpListener(ExamActivity examActivity, BottomSheetDialog bottomSheetDialog, int index) {
        activity = examActivity;
        dialog = bottomSheetDialog;
        this.index = index;
    }
}

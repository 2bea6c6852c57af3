package app.exam;

import android.content.Intent;
import android.view.View;

import app.data.ExamEntity;
import app.dialog.ExamDialog;
import app.screen.BaseFragment;
import com.qualenex.student.ui.ExamActivity;

/**
 * Dismisses the dialog and opens the exam screen for the chosen exam.
 */
public final class ExamStartClickListener implements View.OnClickListener {
    public final ExamListFragment fragment;
    public final ExamDialog dialog;
    public final ExamEntity exam;

    public ExamStartClickListener(ExamListFragment examListFragment, ExamDialog examDialog, ExamEntity examEntity) {
        this.fragment = examListFragment;
        this.dialog = examDialog;
        this.exam = examEntity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        BaseFragment fragment = this.fragment;
        // The dialog is dismissed before the new screen starts, so it is not left over the list on
        // return.
        this.dialog.dismiss();
        // Only the exam id goes in the intent, under the "exam_id" key. The receiving screen has
        // to read that same key.
        fragment.startActivity(new Intent(fragment.requireContext(), ExamActivity.class).putExtra("exam_id", this.exam.id));
    }
}

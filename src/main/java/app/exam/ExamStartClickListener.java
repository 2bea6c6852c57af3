/*
 * Click handler for the start action in an exam's bottom sheet: it closes the sheet, then opens
 * the exam screen, passing the exam's id under the extra key exam_id.
 */
package app.exam;

import android.content.Intent;
import android.view.View;

import app.data.Exam;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.qualenex.student.ui.ExamActivity;

/**
 * Dismisses the dialog and opens the exam screen for the chosen exam.
 */
public final class ExamStartClickListener implements View.OnClickListener {
    public final ExamListFragment fragment;
    public final BottomSheetDialog dialog;
    public final Exam exam;

    public ExamStartClickListener(ExamListFragment fragment, BottomSheetDialog dialog, Exam exam) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.exam = exam;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.dialog.dismiss();
        // requireContext throws if the fragment is no longer attached when the click arrives.
        fragment.startActivity(new Intent(fragment.requireContext(), ExamActivity.class).putExtra("exam_id", this.exam.id));
    }
}

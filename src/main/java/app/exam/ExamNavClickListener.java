/*
 * Handles the exam screen's navigation buttons, picking the action from kind. Kind 0 steps back
 * one question. Kind 1 steps forward, or opens the submit dialog on the last question. Kind 2
 * builds and shows a palette sheet with one numbered cell per question. Kind 3 clears the current
 * answer by passing null to selectOption. Any other kind opens the leave dialog. Each palette cell
 * gets a QuestionJumpListener, and the sheet's submit button gets an ActionClickListener of kind
 * 1.
 */
package app.exam;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.qualenex.student.R;
import com.qualenex.student.ui.ExamActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ExamNavClickListener implements View.OnClickListener {
    public final int kind;
    public final ExamActivity activity;

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: {
                // The index is passed unchecked, so at the first question this passes -1.
                activity.showQuestion(activity.currentIndex - 1);
                return;
            }
            case 1: {
                // With 10 questions, index 9 is the last one, so Next opens the submit dialog
                // there instead of moving to index 10.
                if (activity.currentIndex == activity.questions.size() - 1) {
                    activity.showSubmitDialog();
                } else activity.showQuestion(activity.currentIndex + 1);
                return;
            }
            case 2: {
                // With no questions loaded, no sheet is built.
                if (activity.questions.isEmpty()) return;
                BottomSheetDialog sheet = new BottomSheetDialog(activity);
                View sheetView = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_palette, null, false);
                // With 3 of 10 questions answered, the header reads "3 of 10 answered".
                int answered = activity.countAnswered();
                ((TextView) sheetView.findViewById(R.id.paletteAnswered)).setText(
                        answered + " of " + activity.questions.size() + " answered");
                GridLayout grid = sheetView.findViewById(R.id.paletteGrid);
                // At density 2.0, 46dp gives 92 px per cell and 4dp gives 8 px of
                // margin.
                int gridCell = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 46, activity.getResources().getDisplayMetrics());
                int gap = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());
                for (int idx = 0; idx < activity.questions.size(); idx++) {
                    // A question counts as answered only when its id maps to a non-null value, so
                    // an answer cleared to null shows as unanswered.
                    boolean isAnswered = activity.answers.get(activity.questions.get(idx).id) != null;
                    TextView cell = new TextView(activity);
                    cell.setText(String.valueOf(idx + 1));
                    cell.setGravity(Gravity.CENTER);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    cell.setTypeface(null, Typeface.BOLD);
                    // The current question's style takes priority over the answered and unanswered
                    // styles.
                    cell.setBackgroundResource(idx == activity.currentIndex
                            ? R.drawable.bg_palette_current : (isAnswered
                                    ? R.drawable.bg_palette_answered : R.drawable.bg_palette_unanswered));
                    cell.setTextColor(ContextCompat.getColor(activity, idx
                            == activity.currentIndex
                                    ? R.color.md_theme_primary : (isAnswered
                                            ? R.color.white : R.color.text_primary)));
                    // A width of 0 with a column weight of 1 makes the cells in a row share its
                    // width equally. The number of columns comes from the inflated layout.
                    GridLayout.LayoutParams p = new GridLayout.LayoutParams(
                            GridLayout.spec(GridLayout.UNDEFINED),
                            GridLayout.spec(GridLayout.UNDEFINED, 1f));
                    p.width = 0;
                    p.height = gridCell;
                    p.setMargins(gap, gap, gap, gap);
                    cell.setLayoutParams(p);
                    // Each cell gets its own listener that holds its index and the sheet, so a tap
                    // closes the palette and jumps to that question.
                    cell.setOnClickListener(new QuestionJumpListener(activity, sheet, idx));
                    grid.addView(cell);
                }
                sheetView.findViewById(R.id.paletteSubmit).setOnClickListener(
                        new ActionClickListener(activity, 1, sheet));
                sheet.setContentView(sheetView);
                // Open the sheet fully expanded.
                sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                sheet.show();
                return;
            }
            case 3: {
                activity.selectOption(null);
                return;
            }
            default: {
                activity.showLeaveDialog();
                return;
            }
        }
    }

    public ExamNavClickListener(ExamActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}

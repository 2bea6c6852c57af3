/*
 * Routes several kinds of click through one View.OnClickListener, chosen by kind, with target and
 * data cast to whatever that kind needs. Kind 0 passes a row's item to the RowAdapter's click
 * listener. Kind 1 closes a bottom sheet and asks the ExamActivity for its submit dialog. Kind 2
 * handles a tap on an answer option. Any other kind shows or hides a TextInputLayout with an
 * animated transition. If target or data has the wrong type for its kind, the cast throws
 * ClassCastException.
 */
package app.exam;

import android.transition.TransitionManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import app.data.Question;

import com.qualenex.student.ui.ExamActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((RowAdapter) target).clickListener.onItemClick(data);
                return;
            case 1: {
                ExamActivity examActivity = (ExamActivity) target;
                ((BottomSheetDialog) data).dismiss();
                examActivity.showSubmitDialog();
                return;
            }
            case 2: {
                ExamActivity examActivity = (ExamActivity) target;
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Each option view must carry its letter as a non-null String tag, because the
                // equals call below is made on it.
                String letter = (String) view.getTag();
                // Tapping the option that is already stored for this question does nothing, so
                // selectOption runs only when the choice actually changes.
                if (!letter.equals(examActivity.answers.get(((Question) data).id))) {
                    examActivity.selectOption(letter);
                }
                return;
            }
            default: {
                // The delayed transition has to begin before the visibility change so that the
                // change is animated.
                TransitionManager.beginDelayedTransition((ViewGroup) target);
                TextInputLayout layout = (TextInputLayout) data;
                // Toggles between VISIBLE and GONE. Any other state, such as INVISIBLE,
                // becomes VISIBLE.
                layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            }
        }
    }

    public ActionClickListener(Object target, int kind, Object data) { this.kind = kind; this.target = target; this.data = data; }

}

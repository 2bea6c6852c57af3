package app.exam;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import app.dialog.ExamDialog;
import app.field.ClearTextDelegate;
import app.field.IconClickDelegate;
import app.field.PasswordToggleDelegate;

import com.qualenex.student.ui.LoginActivity;
import com.qualenex.student.ui.ResultDetailActivity;

/**
 * Click listener shared by several screens; {@code kind} selects what a click
 * does to {@code target}.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * 0 dismisses a dialog, 1 submits the login, 2 finishes the result screen, 4 clears a text
     * field, 5 forwards an icon click, and any other value toggles password visibility. target
     * must be of the type that kind expects, or the cast fails.
     */
    public final int kind;

    /** The object the click acts on. */
    public final Object target;

    public ActionClickListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((ExamDialog) this.target).dismiss();
                return;

            case 1:
                LoginActivity activity = (LoginActivity) this.target;
                activity.submitLogin();
                return;

            case 2:
                ResultDetailActivity resultDetailActivity = (ResultDetailActivity) this.target;
                resultDetailActivity.finish();
                return;

            case 3:
                ((com.google.android.material.datepicker.l_2) this.target).L();
                throw null;

            case 4:
                ClearTextDelegate clearTextDelegate = (ClearTextDelegate) this.target;
                EditText editText = clearTextDelegate.editText;
                // The delegate may have no field attached. In that case the click does nothing and
                // the clear state is not refreshed.
                if (editText != null) {
                    Editable editableText = editText.getText();
                    if (editableText != null) {
                        editableText.clear();
                    }
                    clearTextDelegate.updateClearState();
                    return;
                }
                return;
            case 5:
                ((IconClickDelegate) this.target).onIconClicked();
                return;
            default:
                PasswordToggleDelegate psd = (PasswordToggleDelegate) this.target;
                EditText editText2 = psd.editText;
                if (editText2 != null) {
                    // The cursor position is saved first because changing the transformation
                    // method can move it. getSelectionEnd returns -1 when there is no selection,
                    // so nothing is restored then.
                    int selectionEnd = editText2.getSelectionEnd();
                    EditText editText3 = psd.editText;
                    // A masked field becomes plain text. Any other state, including no
                    // transformation, becomes masked.
                    if (editText3 != null && (editText3.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        psd.editText.setTransformationMethod(null);
                    } else {
                        psd.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        psd.editText.setSelection(selectionEnd);
                    }
                    psd.updateToggleState();
                    return;
                }
                return;
        }
    }
}

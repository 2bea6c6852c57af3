package app.exam;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.qualenex.student.ui.LoginActivity;
import com.qualenex.student.ui.ResultDetailActivity;

/**
 * Click listener shared by several screens; {@code kind} selects what a click
 * does to {@code target}.
 */
public final class TargetClickListener implements View.OnClickListener {
    /**
     * 0 dismisses a dialog, 1 submits the login, 2 finishes the result screen, and any other
     * value does nothing. target must be of the type that kind expects, or the cast fails.
     */
    public final int kind;

    /** The object the click acts on. */
    public final Object target;

    public TargetClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((BottomSheetDialog) this.target).dismiss();
                return;

            case 1:
                ((LoginActivity) this.target).submitLogin();
                return;

            case 2:
                ((ResultDetailActivity) this.target).finish();
                return;
        }
    }
}

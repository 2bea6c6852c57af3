package app.ui.tasks;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.exam.DialogActionListener;
import com.qualenex.student.R;
import com.qualenex.student.ui.MainActivity;
import com.google.android.material.sidesheet.SideSheetBehavior;
import util.StatusStyler;

/**
 * The meaning of target and value depends on kind, so the caller must pass a target of the type
 * that kind casts to, or run throws ClassCastException.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public UiTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int value = this.value;
        Object target = this.target;
        // kind selects the action: 0 = int callback, 1 = sign-out dialog, otherwise side sheet state change
        switch (this.kind) {
            case 0:
                ((IntCallback) target).onValue(value);
                return;
            case 1:
                int ignored = MainActivity.ZERO;
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.getClass();
                // value counts submissions not yet uploaded; zero or less gives the short prompt,
                // while 3 gives "3 submission(s) haven't been uploaded yet...".
                String message = value > 0 ? value + " submission(s) haven't been uploaded yet. They stay safely on this phone and will upload the next time you sign in with internet. Sign out anyway?" : "Sign out of this phone?";
                f1.b_2 builder = new f1.b_2(mainActivity);
                Drawable icon = StatusStyler.tintedDrawable(mainActivity, R.drawable.ic_info_24, R.color.warning);
                h.b_2 params = (h.b_2) builder.h_3;
                params.c = icon;
                params.d = "Sign out";
                params.f = message;
                builder.f("Sign out", new DialogActionListener(mainActivity, 4));
                params.i = "Cancel";
                builder.e();
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) target;
                // The sheet's view may be gone by the time this runs, so the change is skipped.
                View view = (View) sideSheetBehavior.p.get();
                if (view != null) {
                    sideSheetBehavior.y(view, value, false);
                    return;
                }
                return;
        }
    }
}

package app.exam;

import M.z0_2;

import android.view.View;

import app.ui.DeferredAction;

public final class PaddingInsetsListener implements M.q_2 {
    public final int kind;
    public final int offset;

    /**
     * kind 0 keeps content clear of the keyboard or bars. For example, bars.d 48, ime.d 300 and
     * offset 16 give a bottom padding of 316. Other kinds pad only the top.
     */
    @Override public final z0_2 n(View v, z0_2 insets) {
        switch (kind) {
            case 0: {
                E.d_2 bars = insets.a.f(7);
                E.d_2 ime = insets.a.f(8);
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), Math.max(bars.d, ime.d) + offset);
                // With the keyboard open, post a follow-up for the focused view.
                View focused = v.findFocus();
                if (ime.d > 0 && focused != null) {
                    v.post(new DeferredAction(focused, 8, v));
                }
                return insets;
            }
            default: {
                E.d_2 status = insets.a.f(7);
                v.setPadding(v.getPaddingLeft(), status.b + offset, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            }
        }
    }

    /**
     * Arguments come in the order offset, then kind.
     */
    public PaddingInsetsListener(int offset, int kind) {
        this.kind = kind;
        this.offset = offset;
    }
}

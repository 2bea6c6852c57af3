package app.exam;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.ui.DeferredAction;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public final int offset;

    /**
     * kind 0 keeps content clear of the keyboard or bars. For example, bars.bottom 48, ime.bottom
     * 300 and offset 16 give a bottom padding of 316. Other kinds pad only the top.
     */
    @Override public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        switch (kind) {
            case 0: {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), Math.max(bars.bottom, ime.bottom) + offset);
                // With the keyboard open, post a follow-up for the focused view.
                View focused = v.findFocus();
                if (ime.bottom > 0 && focused != null) {
                    v.post(new DeferredAction(focused, 8, v));
                }
                return insets;
            }
            default: {
                Insets status = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), status.top + offset, v.getPaddingRight(), v.getPaddingBottom());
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

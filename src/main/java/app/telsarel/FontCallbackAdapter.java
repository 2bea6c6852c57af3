package app.telsarel;

import callbacks.TypefaceCallback;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

import textsupport.TextChangeListener;
import textsupport.TextHelper;

/**
 * Kind 0 expects a Chip target and any other kind a TextHelper. A mismatched target fails with
 * ClassCastException on the first callback.
 */
public final class FontCallbackAdapter extends TypefaceCallback {
    public final int kind;
    public final Object target;

    public FontCallbackAdapter(int kind, Object target) {
        super(0);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean synchronous) {
        switch (this.kind) {
            case 0: {
                Chip chip = (Chip) this.target;
                ChipDrawableState state = chip.k;
                // Re-setting the text makes the chip re-measure with the new typeface. state.text
                // is used when useText is set.
                chip.setText(state.useText ? state.text : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                return;
            }
            default:
                // Synchronous results are ignored here. Only a late, asynchronous font marks the
                // size dirty and notifies the listener.
                if (!synchronous) {
                    TextHelper helper = (TextHelper) this.target;
                    helper.sizeDirty = true;
                    // The listener may be absent, so it is null-checked before use.
                    TextChangeListener listener = (TextChangeListener) helper.listenerRef.get();
                    if (listener != null) {
                        listener.onTextChanged();
                    }
                }
                return;
        }
    }

    @Override
    public final void onRetrievalFailed(int reason) {
        // On failure, kind 0 does nothing. Other kinds still mark the size dirty and notify, just
        // as on asynchronous success.
        switch (this.kind) {
            case 0:
                break;
            default: {
                TextHelper helper = (TextHelper) this.target;
                helper.sizeDirty = true;
                TextChangeListener listener = (TextChangeListener) helper.listenerRef.get();
                if (listener != null) {
                    listener.onTextChanged();
                }
                break;
            }
        }
    }

    private final void onStateChanged(int state) {}
}

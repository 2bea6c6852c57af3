/*
 * Sets the final percent label when the score animation ends, replacing the last frame's rounded
 * value with the exact, unclamped percentage.
 */
package app.exam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

import java.util.Locale;

public final class ScoreEndListener extends AnimatorListenerAdapter {
    public final float percentage;
    public final TextView percentView;

    public ScoreEndListener(TextView percentView, float percentage) {
        this.percentView = percentView;
        this.percentage = percentage;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Whole values print with no decimals and others with one: 80.0 gives "80%" and 72.46
        // gives "72.5%".
        boolean whole = percentage == Math.rint(percentage);
        this.percentView.setText(String.format(Locale.getDefault(), whole ? "%.0f%%" : "%.1f%%", percentage));
    }
}

/*
 * Drives the circular progress indicator and the percent label on each frame of the score
 * animation, reading the animator's current Float percentage.
 */
package app.exam;

import android.animation.ValueAnimator;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.Locale;

public final class ScoreAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final CircularProgressIndicator progressView;
    public final TextView percentView;

    public ScoreAnimatorUpdateListener(CircularProgressIndicator progressView, TextView percentView) {
        this.progressView = progressView;
        this.percentView = percentView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float percentage = (Float) valueAnimator.getAnimatedValue();
        // The percentage is scaled by ten, giving one progress step per tenth of a percent: 72.5
        // sets progress 725.
        this.progressView.setProgress(Math.round(percentage * 10.0f));
        // During the animation the label shows whole percentages; "%.0f" rounds half up, so 72.5
        // shows "73%".
        this.percentView.setText(String.format(Locale.getDefault(), "%.0f%%", percentage));
    }
}

package app.exam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

import java.util.Locale;

public final class ScoreEndListener extends AnimatorListenerAdapter {
    public final float score;
    public final TextView scoreView;

    public ScoreEndListener(TextView textView, float f) {
        this.scoreView = textView;
        this.score = f;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        Locale locale = Locale.getDefault();
        float scorePercent = this.score;
        // Whole values print without decimals and others with one: 80.0 gives "80%", 72.46 gives
        // "72.5%".
        boolean whole = scorePercent == Math.rint(scorePercent);
        this.scoreView.setText(String.format(locale, whole ? "%.0f%%" : "%.1f%%", scorePercent));
    }
}

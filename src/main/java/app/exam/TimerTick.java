/*
 * The exam countdown runs as a Runnable that reposts itself. Only kind 0 has a case, and any other
 * kind returns without effect. Each tick adds active time, then takes the smaller of the unused
 * duration and the time left before the exam's end by server time. It shows that value, tints and
 * pulses the timer pill as time runs low, and submits automatically at zero. The loop stops once
 * the activity is submitted, has no attempt, or the time runs out.
 */
package app.exam;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.session.ServerClock;

import com.qualenex.student.R;
import com.qualenex.student.ui.ExamActivity;

import java.util.Locale;

/**
 * One Runnable whose behaviour is picked by kind; kind 0 is the exam timer tick.
 */
public final class TimerTick implements Runnable {
    public final int kind;
    public final ExamActivity activity;

    public TimerTick(int kind, ExamActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                if (!activity.submitted && activity.attempt != null) {
                    activity.accumulateActiveTime();
                    // Whichever limit is reached first wins. For example, a 30-minute exam with
                    // 1,500,000 ms active leaves 300,000 ms. If the end is 420,000 ms away, the
                    // remaining time is 300,000.
                    long remainingMillis = Math.min((activity.exam.durationMinutes * 60000L) - activity.activeMillis, activity.exam.endTime - ServerClock.currentTime());
                    // The clamp applies only to the displayed value. The band and the expiry check
                    // use the unclamped remainingMillis.
                    long remaining = remainingMillis < 0 ? 0L : remainingMillis;
                    long totalSecs = remaining / 1000;
                    long hours = totalSecs / 3600;
                    long mins = (totalSecs % 3600) / 60;
                    long secs = totalSecs % 60;
                    // For example, 3725 s shows as "1:02:05". Under an hour, only minutes and
                    // seconds are shown, such as "05:00".
                    activity.timerView.setText(hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs) : String.format(Locale.US, "%02d:%02d", mins, secs));
                    // 2: under a minute left, 1: under five minutes, 0: otherwise
                    int band = remainingMillis < 60000 ? 2 : remainingMillis < 300000 ? 1 : 0;
                    // The tint and the animator change only when the band differs from the last
                    // tick's band, not every second.
                    if (band != activity.timerBand) {
                        activity.timerBand = band;
                        activity.timerPill.setBackgroundTintList(band == 0 ? null : ColorStateList.valueOf(ContextCompat.getColor(activity, band == 2 ? R.color.error : R.color.warning)));
                        // The pulse animator is created at most once, the first time the
                        // last-minute band is entered.
                        if (band == 2 && activity.animator == null) {
                            activity.animator = ObjectAnimator.ofFloat(activity.timerPill, View.ALPHA, 1.0f, 0.55f);
                            activity.animator.setDuration(600L);
                            activity.animator.setRepeatMode(ValueAnimator.REVERSE);
                            activity.animator.setRepeatCount(ValueAnimator.INFINITE);
                            activity.animator.start();
                        }
                    }
                    if (remainingMillis <= 0) {
                        // The true argument marks an automatic submission. Returning without
                        // reposting ends the tick loop.
                        activity.submitAttempt(true);
                        return;
                    }
                    activity.tickCount++;
                    // Progress is saved on every fifth tick, so about every five seconds.
                    if (activity.tickCount % 5 == 0) {
                        activity.saveProgress();
                    }
                    // The same instance is reposted, so tickCount and the band check carry over
                    // between ticks.
                    activity.handler.postDelayed(this, 1000L);
                    return;
                }
                return;
        }
    }
}

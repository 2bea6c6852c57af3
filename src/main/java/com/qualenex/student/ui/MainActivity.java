/*
 * Main screen after sign-in. It sends the user to the login screen when the session store reports
 * no login. Otherwise it fills the header from stored preferences, wires the click, navigation and
 * observer callbacks, and shows the exam list fragment on first creation. A status card shows
 * re-authentication, inactive subscription or offline state in that priority and hides when none
 * applies. On every resume the card is refreshed, a task is queued on the single-thread executor
 * and a sync is requested.
 */
package com.qualenex.student.ui;

import app.common.TextFormatter;
import app.exam.ExamListFragment;
import app.exam.SyncClickListener;
import app.exam.SyncStateObserver;
import app.exam.SyncStatusTask;

import app.session.SessionStore;

import app.style.StatusStyler;

import app.sync.NetworkChecker;
import app.sync.SyncManager;

import viewsupport.SimpleCallback;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.qualenex.student.R;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    public SessionStore session;
    /**
     * Tasks submitted here run one at a time in submission order; onDestroy shuts it down, after
     * which it accepts no new tasks.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MaterialCardView statusCard;
    public TextView         statusText;
    public TextView         syncText;
    public ImageView        statusIcon;
    public ImageView        syncIcon;
    public View syncRow;
    public View spinnerView;

    public ObjectAnimator spinAnimator;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = SessionStore.getInstance(this);
        // When this returns early the layout is never inflated, so statusText and spinAnimator
        // stay null; onResume and onDestroy check for that null before using them.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        StatusStyler.setupWindow(this);
        setContentView(R.layout.activity_main);
        StatusStyler.applyTopInset(findViewById(R.id.mainHeader));

        TextView avatar = findViewById(R.id.avatarText);
        String name = session.prefs.getString("full_name", "");
        // A blank name shows "?" as the avatar; otherwise the first character is upper-cased, e.g.
        // "  ana maria" trims to "ana maria" and gives "A".
        if (name == null) name = "";
        name = name.trim();
        avatar.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase());

        TextView greeting = findViewById(R.id.greetingText);
        // HOUR_OF_DAY is 0–23: 0–11 gives morning, 12–16 afternoon and 17–23 evening, e.g. 16
        // gives "Good afternoon".
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        greeting.setText(hour < 12 ? "Good morning" : hour < 17 ? "Good afternoon" : "Good evening");

        TextView nameView = findViewById(R.id.nameText);
        String displayName = session.prefs.getString("full_name", "");
        if (displayName == null) displayName = "";
        displayName = displayName.trim();
        // Keeps only the first word, so "Ana Maria" becomes "Ana"; after trimming, space is never
        // 0, and a single word stays whole.
        int space = displayName.indexOf(' ');
        if (space > 0) displayName = displayName.substring(0, space);
        nameView.setText(displayName + " 👋");

        String username  = session.prefs.getString("username", "");
        String institute = session.prefs.getString("institute_name", "");
        ((TextView) findViewById(R.id.accountText)).setText(
                username + (institute.isEmpty() ? "" : " · " + institute));

        statusCard    = findViewById(R.id.statusCard);
        statusText    = findViewById(R.id.statusText);
        statusIcon    = findViewById(R.id.statusIcon);
        syncText  = findViewById(R.id.syncText);
        syncIcon   = findViewById(R.id.syncIcon);
        syncRow   = findViewById(R.id.syncRow);
        BottomNavigationView nav = findViewById(R.id.bottomNav);

        // Setup spin animator
        spinnerView = findViewById(R.id.syncSpinner);
        // Turns counter-clockwise one full turn every 900 ms at constant speed with no end; it is
        // only configured here, not started.
        spinAnimator = ObjectAnimator.ofFloat(spinnerView, View.ROTATION, 0f, -360f);
        spinAnimator.setDuration(900);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());

        syncRow.setOnClickListener(new SyncClickListener(this, 0));
        findViewById(R.id.signOutButton).setOnClickListener(new SyncClickListener(this, 1));

        nav.setOnItemSelectedListener(new SyncStateObserver(this, 0));
        nav.setOnItemReselectedListener(new SimpleCallback(2));

        // Only on a fresh start; after recreation the fragment manager restores the shown fragment
        // itself, and replacing it again would discard that state.
        if (savedInstanceState == null) showFragment(new ExamListFragment());


        statusCard.setOnClickListener(new SyncClickListener(this, 2));

        NetworkChecker.watch(this);
        NetworkChecker.online.observe(this, new SyncStateObserver(this, 1));
        SyncManager.syncState.observe(this, new SyncStateObserver(this, 2));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (spinAnimator != null) spinAnimator.cancel();
        executor.shutdown();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (statusText == null) return;
        updateStatusCard();
        executor.execute(new SyncStatusTask(this, 0));
        SyncManager.requestSync(this, false);
    }

    /**
     * statusKind picks the background and text colour resources through TextFormatter, and the
     * icon gets the same tint as the text; updateStatusCard passes 4 for re-auth, 2 for inactive
     * subscription and 3 for offline.
     */
    public final void showStatus(int statusKind, int iconRes, String label) {
        statusCard.setCardBackgroundColor(
                ColorStateList.valueOf(
                        ContextCompat.getColor(this, TextFormatter.backgroundFor(statusKind))));

        int textColor = ContextCompat.getColor(this, TextFormatter.textColorFor(statusKind));
        statusText.setTextColor(textColor);
        statusText.setText(label);

        statusIcon.setImageResource(iconRes);
        ImageViewCompat.setImageTintList(statusIcon,
                ColorStateList.valueOf(textColor));
    }

    public final void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The incoming fragment slides in and the outgoing one fades out; the zeros mean no pop
        // animations, and the transaction is not added to the back stack.
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, 0, 0);
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commit();
    }

    public final void updateStatusCard() {
        // The earlier visibility decides whether to animate: a transition starts only when the
        // card actually switches between visible and gone.
        boolean wasVisible = statusCard.getVisibility() == View.VISIBLE;

        // Checks run in priority order, so re-authentication wins over an inactive subscription,
        // which wins over offline; the subscription key ends with the student id, so each student
        // has a separate flag.
        if (session.prefs.getBoolean("needs_reauth", false)) {
            showStatus(4, R.drawable.ic_lock, getString(R.string.status_reauth));
        } else if (session.prefs.getBoolean(
                "sub_inactive_" + session.getStudentId(), false)) {
            showStatus(2, R.drawable.ic_warning, getString(R.string.status_subscription_inactive));
        } else if (Boolean.FALSE.equals(NetworkChecker.online.getValue())) {
            showStatus(3, R.drawable.ic_wifi_off, getString(R.string.status_offline));
        } else {
            // Must come before the visibility change so that the parent animates the difference.
            if (wasVisible) TransitionManager.beginDelayedTransition((ViewGroup) statusCard.getParent());
            statusCard.setVisibility(View.GONE);
            return;
        }
        if (!wasVisible) TransitionManager.beginDelayedTransition((ViewGroup) statusCard.getParent());
        statusCard.setVisibility(View.VISIBLE);
    }

}

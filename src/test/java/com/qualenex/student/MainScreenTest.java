/*
 * Checks the main screen's header, status card, sync row, tabs and sign-out. Tests change the
 * default time zone to steer the greeting, change stored preferences and resume the activity to
 * re-read them, mark the network as available through TestApp.network, and read the WorkManager
 * unique work "sync-now" and "sync-periodic" to see what was queued or cancelled. Each test signs
 * in against a freshly started backend with the subscription active.
 */
package com.qualenex.student;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.exam.ExamListFragment;
import app.exam.ResultsFragment;
import app.session.SessionStore;
import app.sync.SyncManager;

import com.qualenex.student.ui.LoginActivity;
import com.qualenex.student.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import stubs.StudentBackend;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The starting zone, put back in tearDown, because the greeting test changes the process-wide
     * default.
     */
    final TimeZone zone = TimeZone.getDefault();
    final Context app = RuntimeEnvironment.getApplication();
    StudentBackend backend;

    @Before public void setUp() throws Exception {
        backend = TestApp.start();
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        TestApp.signIn(backend, "asha", "asha@2024");
    }

    @After public void tearDown() {
        TimeZone.setDefault(zone);
        backend.stop();
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int icon(ImageView view) {
        // The resource id the drawable was built from, compared with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    List<WorkInfo> work(String name) throws Exception {
        // Blocks on the WorkManager future for the work queued under that unique name.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    @Test public void headerGreetsTheStudentByTheHour() {
        // The hours sit on both sides of the greeting boundaries: 11 is morning, 12 and 16 are
        // afternoon, and 17 is evening.
        int[] hours = {11, 12, 16, 17};
        String[] greetings = {"Good morning", "Good afternoon", "Good afternoon", "Good evening"};
        MainActivity a = null;
        for (int i = 0; i < hours.length; i++) {
            // Picks a UTC offset from −12 to +11 that makes the local hour equal the target; at 03
            // UTC a target of 11 gives floorMod(20, 24) − 12 = +8, and a target of 17 gives
            // floorMod(26, 24) − 12 = −10.
            int offset = Math.floorMod(hours[i] - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
            // A new activity is built for each zone, so each greeting is computed under that zone.
            a = open();
            assertEquals(greetings[i], text(a, R.id.greetingText));
        }
        assertEquals("A", text(a, R.id.avatarText));
        assertEquals("Asha 👋", text(a, R.id.nameText));
        assertEquals("asha · Northfield Academy", text(a, R.id.accountText));
        // A blank full name must give "?" as the avatar letter.
        TestApp.prefs().edit().putString("full_name", "  ").commit();
        assertEquals("?", text(open(), R.id.avatarText));
    }

    @Test public void statusCardShowsTheFirstNoticeDue() throws Exception {
        backend.setSubscriptionActive(TestApp.INSTITUTE, false);
        // With the subscription off, the sync reports failure.
        assertFalse(SyncManager.syncNow(app));
        backend.setClockOffset(Duration.ofHours(9));
        // After a second failing sync with the backend clock nine hours ahead, the card shows the
        // re-authentication notice, which is the first notice due.
        assertFalse(SyncManager.syncNow(app));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        assertEquals(View.VISIBLE, a.statusCard.getVisibility());
        assertEquals(a.getString(R.string.status_reauth), a.statusText.getText().toString());
        a.statusCard.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The login screen is opened with the reauth flag set.
        assertTrue(started.getBooleanExtra("reauth", false));
        TestApp.prefs().edit().putBoolean("needs_reauth", false).commit();
        // Pausing and resuming makes the card re-read the flags, so the next notice due, the
        // inactive subscription, replaces the cleared one.
        controller.pause().resume();
        assertEquals(a.getString(R.string.status_subscription_inactive), a.statusText.getText().toString());
        a.statusCard.performClick();
        // The subscription notice opens nothing when tapped.
        assertNull(shadowOf(a).getNextStartedActivity());
        TestApp.prefs().edit().putBoolean("sub_inactive_1", false).commit();
        controller.pause().resume();
        assertEquals(a.getString(R.string.status_offline), a.statusText.getText().toString());
        TestApp.network(NetworkCapabilities.TRANSPORT_WIFI); // the connection comes back
        // Every registered network callback is given onAvailable with a null network, and the card
        // must then hide.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.statusCard.getVisibility());
    }

    @Test public void syncButtonOfflineOnlyTellsSo() throws Exception {
        MainActivity a = open();
        List<WorkInfo> queued = work("sync-now");
        int requests = backend.requestCount();
        a.syncRow.performClick();
        // Waiting on an empty task on the screen's executor lets the click's queued work finish
        // before the toast is read.
        a.executor.submit(() -> { }).get();
        assertEquals("You're offline. Sync will run automatically when connected.", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, backend.requestCount());
        // The offline tap must neither contact the backend nor queue a sync.
        assertEquals(queued, work("sync-now"));
    }

    @Test public void syncButtonSyncsWithTheSpinnerThenCountsWhatWaits() throws Exception {
        ListsTest.attempt(101, true, "B");
        TestApp.network(NetworkCapabilities.TRANSPORT_WIFI);
        MainActivity a = open();
        // Opening with network and one unsent submission syncs at once and shows the count still
        // waiting.
        TestApp.await(() -> a.syncText.getText().toString().equals("Synced just now · 1 waiting to upload"));
        assertEquals(R.drawable.ic_cloud_upload, icon(a.syncIcon));
        // Robolectric runs a repeating animation out on the next frame: look when the sync state lands.
        boolean[] spun = {false};
        // The flag is combined with OR, so once a syncing state arrives with the animator running
        // it stays true.
        SyncManager.syncState.observe(a, state -> spun[0] |= state.syncing && a.spinAnimator.isStarted());
        // While the backend's monitor is held, the sync stays in progress, so the syncing label
        // and icon can be checked.
        synchronized (backend) {
            a.syncRow.performClick();
            TestApp.await(() -> spun[0]);
            assertEquals("Syncing…", a.syncText.getText().toString());
            assertEquals(R.drawable.ic_sync, icon(a.syncIcon));
        }
        TestApp.await(() -> a.syncText.getText().toString().equals("Synced just now"));
        // Once the sync ends, the animator must stop and the done icon must show.
        assertFalse(a.spinAnimator.isStarted());
        assertEquals(R.drawable.ic_cloud_done, icon(a.syncIcon));
    }

    @Test public void tabsSwitchTheList() {
        MainActivity a = open();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ExamListFragment);
        a.findViewById(R.id.nav_results).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ResultsFragment);
        a.findViewById(R.id.nav_exams).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ExamListFragment);
    }

    @Test public void signOutAskedDuringASyncAsksNothingOnceTheScreenIsGone() throws Exception {
        TestApp.network(NetworkCapabilities.TRANSPORT_WIFI);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The sign-out tap and the destroy both happen while the sync is held, so any answer
        // arrives only after the screen is gone.
        synchronized (backend) {
            a.syncRow.performClick(); // the sync waits on the backend
            a.findViewById(R.id.signOutButton).performClick();
            c.pause().stop().destroy();
        }
        // The executor ends once the destroyed screen has stopped it, and idling then runs
        // anything it posted back.
        TestApp.await(a.executor::isTerminated);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void signOutCountsUnsentThenClearsTheSession() throws Exception {
        // Queues the periodic sync, so sign-out has work to cancel.
        SyncManager.scheduleSync(app);
        MainActivity a = open();
        a.findViewById(R.id.signOutButton).performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign out of this phone?", ListsTest.dialogText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button keeps the session.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionStore.getInstance(app).isLoggedIn());
        ListsTest.attempt(101, true);
        a.findViewById(R.id.signOutButton).performClick();
        // The wait is for a dialog object other than the dismissed one.
        TestApp.await(() -> ShadowDialog.getLatestDialog() != dialog);
        assertTrue(ListsTest.dialogText().startsWith("1 submission(s) haven't been uploaded yet."));
        // A product of 1 means each of the two unique work names has exactly one entry queued.
        assertEquals(1, work("sync-periodic").size() * work("sync-now").size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming clears the login and the stored token, starts the login screen and finishes
        // this one.
        assertFalse(SessionStore.getInstance(app).isLoggedIn());
        assertNull(TestApp.prefs().getString("token", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        for (String name : new String[] {"sync-periodic", "sync-now"}) {
            // Both the periodic and the immediate sync are cancelled on sign-out.
            assertEquals(WorkInfo.State.CANCELLED, work(name).get(0).getState());
        }
    }
}

package app.exam;

import M.T_2;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView$SearchAutoComplete;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.work.Worker;

import app.session.SessionPrefs;
import app.session.TimeFormat;

import com.qualenex.student.ui.ExamActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import j0.Z_2;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

import m.t0_2;

/**
 * One Runnable whose behaviour is picked by kind; target is cast to a different type in each
 * branch, so a kind paired with the wrong target fails with ClassCastException when run.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Returns the ids of rows flagged invalidated = 1, taking column 0 of each row as an int. If
     * any id survives a.a_2.g, callback g is invoked and must not be null, or
     * IllegalStateException is thrown.
     */
    public J1.i collectInvalidatedTables() {
        k0.g_2 tracker = (k0.g_2) target;
        J1.i invalidatedTableIds = new J1.i();

        Cursor cursor = tracker.a_3.m(new A1.f_2("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"), null);
        try {
            while (cursor.moveToNext()) {
                invalidatedTableIds.add(cursor.getInt(0));
            }
        } catch (Throwable failure) {
            try {
                throw failure;
            } finally {
                // s2.d_2.g receives the cursor on the failing path too, together with the failure,
                // before the failure propagates.
                s2.d_2.g(cursor, failure);
            }
        }
        // Normal path: the same call with null as the failure.
        s2.d_2.g(cursor, null);

        J1.i result = a.a_2.g(invalidatedTableIds);
        if (!result.g.isEmpty()) {
            if (((k0.g_2) target).g == null) {
                throw new IllegalStateException("Required value was null.");
            }
            p0.i callback = ((k0.g_2) target).g;
            if (callback != null) {
                callback.a();
            } else {
                throw new IllegalArgumentException("Required value was null.");
            }
        }
        return result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // kind selects which target this runnable drives
        switch (kind) {
            case 0:
                ExamActivity activity = (ExamActivity) target;
                // Once submitted, or with no attempt, the tick returns without reposting, which
                // ends the timer loop.
                if (!activity.submitted && activity.attempt != null) {
                    // Runs before activeMillis is read below.
                    activity.accumulateActiveTime();
                    // Remaining time is the smaller of the duration budget and the time to the
                    // exam's end. For example, 60 min is 3,600,000 ms; minus 3,000,000 active
                    // gives 600,000, but if endTime is 120,000 ms away, 120,000 wins.
                    long remainingMillis = Math.min((activity.exam.durationMinutes * 60000L) - activity.activeMillis, activity.exam.endTime - SessionPrefs.currentTime());
                    TextView timerView = activity.timerView;
                    DateTimeFormatter dateTimeFormatter = TimeFormat.DATE_FORMAT;
                    // Clamped only for display; the unclamped value still drives the colour band
                    // and the submit test.
                    long remaining = remainingMillis < 0 ? 0L : remainingMillis;
                    // For example, 3,725,000 ms is 3725 s, shown as "1:02:05"; 125,000 ms is shown
                    // as "02:05". Locale.US keeps ASCII digits.
                    long totalSecs = remaining / 1000;
                    long hours = totalSecs / 3600;
                    long mins = (totalSecs % 3600) / 60;
                    long secs = totalSecs % 60;
                    timerView.setText(hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(mins), Long.valueOf(secs)) : String.format(Locale.US, "%02d:%02d", Long.valueOf(mins), Long.valueOf(secs)));
                    // 2: under a minute left, 1: under five minutes, 0: otherwise
                    int lastIndex = remainingMillis < 60000 ? 2 : remainingMillis < 300000 ? 1 : 0;
                    // Tint and pulse change only when the band changes, not on every tick.
                    if (lastIndex != activity.lastIndex) {
                        activity.lastIndex = lastIndex;
                        activity.headerView.setBackgroundTintList(lastIndex == 0 ? null : ColorStateList.valueOf(C.b_2.a(activity, lastIndex == 2 ? 2131034161 : 2131034912)));
                        // The null check keeps a single pulsing animator; it is created on
                        // entering the under-a-minute band.
                        if (lastIndex == 2 && activity.animator == null) {
                            activity.animator = ObjectAnimator.ofFloat(activity.headerView, View.ALPHA, 1.0f, 0.55f);
                            activity.animator.setDuration(600L);
                            // REVERSE with INFINITE repeats makes alpha swing 1.0 to 0.55 and
                            // back, 600 ms each way.
                            activity.animator.setRepeatMode(2);
                            activity.animator.setRepeatCount(-1);
                            activity.animator.start();
                        }
                    }
                    // Submits after the display has been set to zero, and returns without
                    // reposting.
                    if (remainingMillis <= 0) {
                        activity.submitAttempt(true);
                        return;
                    }
                    // Progress is saved every fifth tick, which is roughly every 5 s at one tick
                    // per second.
                    activity.pendingFlags++;
                    if (activity.pendingFlags % 5 == 0) {
                        activity.saveProgress();
                    }
                    activity.handler.postDelayed(this, 1000L);
                    return;
                }
                return;
            case 1:
                S.g_2 scrollHelper = (S.g_2) target;
                if (scrollHelper.u) {
                    // The first run after a start stamps the scroller's times from the animation
                    // clock.
                    if (scrollHelper.s) {
                        scrollHelper.s = false;
                        S.a_2 scroller = scrollHelper.g;
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = currentAnimationTimeMillis;
                        scroller.g = -1L;
                        scroller.f = currentAnimationTimeMillis;
                        scroller.h = 0.5f;
                    }
                    // Keeps scrolling while g is not positive, or the clock is within g + i, and
                    // e() holds. Otherwise u is cleared and nothing is reposted.
                    if ((scrollHelper.g.g <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scrollHelper.g.g + scrollHelper.g.i) && scrollHelper.e()) {
                        // Flag t makes the cancel event go out once per run sequence; action 3 is
                        // ACTION_CANCEL.
                        if (scrollHelper.t) {
                            scrollHelper.t = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            // cancel any touch in progress on the target view
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            scrollHelper.i.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        S.a_2 scrollerState = scrollHelper.g;
                        // f is zero until the start block above has stamped it.
                        if (scrollerState.f == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = scrollerState.a(now);
                        long elapsed = now - scrollerState.f;
                        scrollerState.f = now;
                        // The factor 4v − 4v² is 0 at v = 0 or 1 and peaks at 1 when v = 0.5. For
                        // example, 16 ms elapsed, v 0.5 and d 2 gives 32.
                        int delta = (int) (elapsed * ((value * 4.0f) + (((-4.0f) * value) * value)) * scrollerState.d);
                        scrollHelper.w.scrollListBy(delta);
                        WeakHashMap viewCompatMap = T_2.a;
                        // Reposts on the next animation frame.
                        scrollHelper.i.postOnAnimation(this);
                        return;
                    }
                    scrollHelper.u = false;
                    return;
                }
                return;
            case 2:
                ((V.e) target).n(0);
                return;
            case 3:
                Y0.e settlingTracker = (Y0.e) target;
                // c is cleared before the branch below runs.
                settlingTracker.c = false;
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) settlingTracker.e;
                V.e senDraggingCallback = bottomSheetBehavior.M_3;
                if (senDraggingCallback == null || !senDraggingCallback.f()) {
                    if (bottomSheetBehavior.L == 2) {
                        bottomSheetBehavior.I(settlingTracker.b);
                        return;
                    }
                    return;
                }
                settlingTracker.a(settlingTracker.b);
                return;
            case 4:
                androidx.lifecycle.z_2 liveData = (androidx.lifecycle.z_2) target;
                Object newValue = null;
                // The pending value is taken and reset to the sentinel k under the lock; delivery
                // happens outside it.
                synchronized (liveData.a) {
                    newValue = liveData.f;
                    liveData.f = androidx.lifecycle.z_2.k;
                }
                liveData.f(newValue);
                return;
            case 5:
                b0.e animationInfo = (b0.e) target;
                animationInfo.b.endViewTransition(animationInfo.c);
                animationInfo.d.e();
                return;
            case 6:
                ((b0.m_2) target).b0.onDismiss(((b0.m_2) target).j0);
                return;
            case 7:
                ((b0.F_2) target).z(true);
                return;
            case 8:
                j0.m_2 fastScroller = (j0.m_2) target;
                int animationState = fastScroller.A;
                ValueAnimator valueAnimator = fastScroller.z;
                // State 1 cancels the running animator first; state 2 goes straight on; any other
                // state does nothing.
                if (animationState == 1) {
                    valueAnimator.cancel();
                } else if (animationState != 2) {
                    return;
                }
                fastScroller.A = 3;
                // Starts from the current animated value, so the fade to 0 has no jump. It takes
                // 500 ms and leaves state 3.
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
            case 9:
                RecyclerView recyclerView = (RecyclerView) target;
                j0.E_2 itemAnimator = recyclerView.P;
                if (itemAnimator != null) {
                    j0.j defaultAnimator = (j0.j) itemAnimator;
                    ArrayList pendingRemovals = defaultAnimator.h;
                    boolean hasRemovals = !pendingRemovals.isEmpty();
                    ArrayList pendingMoves = defaultAnimator.j;
                    boolean hasMoves = !pendingMoves.isEmpty();
                    ArrayList pendingChanges = defaultAnimator.k;
                    boolean hasChanges = !pendingChanges.isEmpty();
                    ArrayList pendingAdditions = defaultAnimator.i;
                    boolean hasAdditions = !pendingAdditions.isEmpty();
                    if (hasRemovals || hasMoves || hasAdditions || hasChanges) {
                        // Removals start at once, each fading alpha to 0 over d ms.
                        Iterator iterator = pendingRemovals.iterator();
                        while (iterator.hasNext()) {
                            Z_2 viewHolder = (Z_2) iterator.next();
                            View itemView = viewHolder.a;
                            ViewPropertyAnimator propertyAnimator = itemView.animate();
                            defaultAnimator.q.add(viewHolder);
                            propertyAnimator.setDuration(defaultAnimator.d).alpha(0.0f).setListener(new j0.e(defaultAnimator, viewHolder, propertyAnimator, itemView)).start();
                        }
                        pendingRemovals.clear();
                        if (hasMoves) {
                            // Pending lists are copied before clearing, so each runner works on
                            // its own snapshot.
                            ArrayList moves = new ArrayList();
                            moves.addAll(pendingMoves);
                            defaultAnimator.m.add(moves);
                            pendingMoves.clear();
                            j0.d_2 movesRunner = new j0.d_2(defaultAnimator, moves, 0);
                            // With removals present, moves wait d ms, posted on the first item's
                            // view; otherwise they run now.
                            if (hasRemovals) {
                                View moveView = ((j0.i) moves.get(0)).a.a;
                                WeakHashMap viewCompatMap = T_2.a;
                                moveView.postOnAnimationDelayed(movesRunner, defaultAnimator.d);
                            } else {
                                movesRunner.run();
                            }
                        }
                        if (hasChanges) {
                            ArrayList changes = new ArrayList();
                            changes.addAll(pendingChanges);
                            defaultAnimator.n.add(changes);
                            pendingChanges.clear();
                            j0.d_2 changesRunner = new j0.d_2(defaultAnimator, changes, 1);
                            // Changes follow the same rule as moves.
                            if (hasRemovals) {
                                View changeView = ((j0.h_2) changes.get(0)).a.a;
                                WeakHashMap viewCompatMap = T_2.a;
                                changeView.postOnAnimationDelayed(changesRunner, defaultAnimator.d);
                            } else {
                                changesRunner.run();
                            }
                        }
                        if (hasAdditions) {
                            ArrayList additions = new ArrayList();
                            additions.addAll(pendingAdditions);
                            defaultAnimator.l.add(additions);
                            pendingAdditions.clear();
                            j0.d_2 additionsRunner = new j0.d_2(defaultAnimator, additions, 2);
                            if (!hasRemovals && !hasMoves && !hasChanges) {
                                additionsRunner.run();
                            } else {
                                // For example, d 120, e 250 and f 250 with all kinds present
                                // delays additions by 250 + 120 = 370 ms.
                                long max = Math.max(hasMoves ? defaultAnimator.e : 0L, hasChanges ? defaultAnimator.f : 0L);
                                long totalDelay = max + (hasRemovals ? defaultAnimator.d : 0L);
                                View additionView = ((Z_2) additions.get(0)).a;
                                WeakHashMap viewCompatMap = T_2.a;
                                additionView.postOnAnimationDelayed(additionsRunner, totalDelay);
                            }
                        }
                    }
                }
                // Reset whether or not an item animator exists.
                recyclerView.q0 = false;
                return;
            case 10:
                ((StaggeredGridLayoutManager) target).D0();
                return;
            case 11:
                Lock lock = ((k0.g_2) target).a_3.h.readLock();
                U1.g_2.d(lock, "readWriteLock.readLock()");
                lock.lock();
                Set set;
                try {
                    // Skips unless a() holds, flag e was true (compareAndSet lets one caller
                    // through per set), and y() is false. The early return still unlocks in
                    // finally.
                    if (!((k0.g_2) target).a() || !((k0.g_2) target).e.compareAndSet(true, false) || ((k0.g_2) target).a_3.h().s().y()) {
                        return;
                    }
                    p0.c_2 database = ((k0.g_2) target).a_3.h().s();
                    // C() is reached only when collectInvalidatedTables returns; k() runs either
                    // way.
                    database.b();
                    try {
                        set = collectInvalidatedTables();
                        database.C();
                    } finally {
                        database.k();
                    }
                } catch (IllegalStateException e) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
                    // On these failures the set becomes I1.v_2.g and the error is only logged.
                    set = I1.v_2.g;
                } catch (SQLiteException e) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
                    set = I1.v_2.g;
                } finally {
                    lock.unlock();
                    ((k0.g_2) target).getClass();
                }
                // Each observer entry gets the set, iterated while holding tracker.i.
                if (!set.isEmpty()) {
                    k0.g_2 tracker = (k0.g_2) target;
                    synchronized (tracker.i) {
                        Iterator entryIterator = tracker.i.iterator();
                        while (true) {
                            o.b_2 entries = (o.b_2) entryIterator;
                            if (!entries.hasNext()) {
                                break;
                            }
                            ((k0.f_2) ((Map.Entry) entries.next()).getValue()).a(set);
                        }
                    }
                    return;
                }
                return;
            case 12:
                ((t0_2) target).r = null;
                ((t0_2) target).drawableStateChanged();
                return;
            case 13:
                SearchView$SearchAutoComplete autoComplete = (SearchView$SearchAutoComplete) target;
                // Flag l makes the keyboard show once per request; it is cleared after showing.
                if (autoComplete.l) {
                    ((InputMethodManager) autoComplete.getContext().getSystemService("input_method")).showSoftInput(autoComplete, 0);
                    autoComplete.l = false;
                    return;
                }
                return;
            case 14:
                ActionMenuView actionMenuView = ((Toolbar) target).g_3;
                if (actionMenuView != null) {
                    m.l_2 presenter = actionMenuView.z;
                    if (presenter != null) {
                        presenter.o();
                        return;
                    }
                    return;
                }
                return;
            case 15:
                // Runs queued tasks until none is left; on failure re-posts itself and rethrows
                while (true) {
                    n2.d_2 runner = (n2.d_2) target;
                    n2.a_2 task = null;
                    synchronized (runner) {
                        task = runner.c();
                    }
                    if (task == null) {
                        return;
                    }
                    n2.c_2 queue = task.c;
                    U1.g_2.b(queue);
                    n2.d_2 taskRunner = (n2.d_2) target;
                    // Timing is measured only when FINE logging is enabled; otherwise startNanos
                    // stays -1 and is never read.
                    boolean loggable = n2.d_2.i.isLoggable(Level.FINE);
                    long startNanos = -1;
                    if (loggable) {
                        k2.m_2 backend = queue.a.a;
                        startNanos = System.nanoTime();
                        H0.f_2.a(task, queue, "starting");
                    }
                    try {
                        n2.d_2.a(taskRunner, task);
                    } catch (Throwable failure) {
                        try {
                            ((ThreadPoolExecutor) taskRunner.a.h).execute(this);
                            throw failure;
                        } finally {
                            if (loggable) {
                                k2.m_2 failedBackend = queue.a.a;
                                H0.f_2.a(task, queue, "failed a run in ".concat(H0.f_2.h(System.nanoTime() - startNanos)));
                            }
                        }
                    }
                    if (loggable) {
                        k2.m_2 finishedBackend = queue.a.a;
                        H0.f_2.a(task, queue, "finished run in ".concat(H0.f_2.h(System.nanoTime() - startNanos)));
                    }
                }
            case 16:
                View view = ((TextInputLayout) target).i.m;
                view.performClick();
                view.jumpDrawablesToCurrentState();
                return;
            default:
                // Any kind other than 0–16. f()'s result, or its throwable, is passed to k.
                Worker worker = (Worker) target;
                try {
                    y0.o_2 result = worker.f();
                    worker.k.j(result);
                    return;
                } catch (Throwable failure) {
                    worker.k.k(failure);
                    return;
                }
        }
    }
}

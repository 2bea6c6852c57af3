package app.session;

import actionmode.CompatActionMode;
import actionmode.PlatformActionMode;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.lifecycle.z_2;

import collection.LongSparseMap;
import collection.SimpleMap;

import delegate.DelegateListener;
import delegate.WindowDelegate;

import edittext.InputWatcher;
import edittext.WatcherEditableFactory;

import future.SettableResult;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import menu.MenuAdapter;
import menu.MenuModel;

import recycler.Holder;
import recycler.HolderRecord;

import support.ActionModeCallbackAdapter;
import support.RunState;

import viewcompat.HolderInfo;
import viewcompat.InsetsHelper;
import viewcompat.ViewAnimator;
import viewcompat.ViewHelper;

import work.FailureState;
import work.StateHolder;
import work.SuccessState;

/**
 * Each constructor decides what prefs and context hold, and every method casts them to one fixed
 * type. A method used on an instance built by a different constructor throws ClassCastException.
 */
public final class SessionStore implements StateHolder {

    public static SessionStore instance;

    public final Object prefs;
    public final Object context;

    public SessionStore(Context context) {
        // The application context is kept rather than the caller's, so the shared instance does
        // not hold on to an Activity.
        this.context = context.getApplicationContext();
        prefs = ((Context) this.context)
                .getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** Credential key: one login saved per username per institute. */
    public static String sessionKey(String instituteCode, String username) {
        // Trims both parts, upper-cases the code and lower-cases the name, so " ab1 " and "Alice "
        // give "AB1|alice". A null argument throws.
        return instituteCode.trim().toUpperCase() + "|" + username.trim().toLowerCase();
    }

    /**
     * Synchronized so that concurrent first calls build one instance. Later calls ignore their
     * context argument.
     */
    public static synchronized SessionStore getInstance(Context context) {
        if (instance == null) {
            instance = new SessionStore(context);
        }
        return instance;
    }

    /**
     * Needs the default int-constructor layout. A holder with no record gets a pooled one.
     */
    public void addPostInfo(Holder holder, HolderInfo info) {
        SimpleMap records = (SimpleMap) prefs;
        HolderRecord record = (HolderRecord) records.getOrDefault(holder, null);
        if (record == null) {
            record = HolderRecord.obtain();
            records.put(holder, record);
        }
        record.postInfo = info;
        // 8 marks post-layout info as present
        record.flags |= 8;
    }

    /** Device id, cached in the preferences after the first lookup. */
    public String getDeviceId() {
        // Stored after the first lookup, so later calls return the same value even where
        // ANDROID_ID was null and a random UUID was used.
        String id = ((SharedPreferences) prefs).getString("device_id", null);
        if (id == null) {
            String androidId = Settings.Secure.getString(
                    ((Context) context).getContentResolver(), Settings.Secure.ANDROID_ID);
            id = (androidId != null) ? androidId : UUID.randomUUID().toString();
            ((SharedPreferences) prefs).edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * Needs the kind 5 constructor. The state is always passed to prefs first. Any state that is
     * neither success nor failure leaves the result untouched.
     */
    public void setState(RunState state) {
        ((z_2) prefs).e(state);
        boolean succeeded = state instanceof SuccessState;
        SettableResult result = (SettableResult) context;
        if (succeeded) {
            result.set((SuccessState) state);
        } else if (state instanceof FailureState) {
            result.setError(((FailureState) state).error);
        }
    }

    /**
     * The order matters. The callback hears of the destroy first, then the pending popup show is
     * removed. Next the fade-out starts, then the mode is cleared and insets are re-requested.
     */
    public void destroyActionMode(CompatActionMode mode) {
        ActionModeCallbackAdapter adapter = (ActionModeCallbackAdapter) prefs;
        PlatformActionMode wrapped = adapter.wrap(mode);
        ((ActionMode.Callback) adapter.callback).onDestroyActionMode(wrapped);
        WindowDelegate delegate = (WindowDelegate) context;
        if (delegate.actionModePopup != null) {
            delegate.window.getDecorView().removeCallbacks(delegate.showActionModePopup);
        }
        if (delegate.actionModeView != null) {
            // A running fade is cancelled first so two animators do not both drive the view's
            // alpha.
            ViewAnimator running = delegate.fadeAnimator;
            if (running != null) {
                running.cancel();
            }
            ViewAnimator fade = ViewHelper.animate(delegate.actionModeView);
            fade.alpha(0.0F);
            delegate.fadeAnimator = fade;
            fade.setListener(new DelegateListener(2, this));
        }
        delegate.actionMode = null;
        ViewGroup subDecor = delegate.subDecor;
        WeakHashMap registry = ViewHelper.registry;
        InsetsHelper.requestApplyInsets(subDecor);
        delegate.onActionModeChanged();
    }

    /**
     * Wrapped menus are cached per menu, so repeated prepare calls hand the callback the same Menu
     * object.
     */
    public boolean prepareActionMode(CompatActionMode mode, MenuModel menu) {
        ViewGroup subDecor = ((WindowDelegate) context).subDecor;
        WeakHashMap registry = ViewHelper.registry;
        InsetsHelper.requestApplyInsets(subDecor);
        ActionModeCallbackAdapter adapter = (ActionModeCallbackAdapter) prefs;
        PlatformActionMode wrapped = adapter.wrap(mode);
        SimpleMap menus = (SimpleMap) adapter.menus;
        Menu wrappedMenu = (Menu) menus.getOrDefault(menu, null);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuAdapter((Context) adapter.context, menu);
            menus.put(menu, wrappedMenu);
        }
        return ((ActionMode.Callback) adapter.callback).onPrepareActionMode(wrapped, wrappedMenu);
    }

    /** Takes the pre (flag 4) or post (flag 8) info of a holder; the record is freed once neither is left. */
    public HolderInfo popInfo(Holder holder, int flag) {
        SimpleMap records = (SimpleMap) prefs;
        int index = records.indexOfKey(holder);
        // An unknown holder yields null.
        if (index < 0) {
            return null;
        }
        HolderRecord record = (HolderRecord) records.valueAt(index);
        if (record != null) {
            int flags = record.flags;
            if ((flags & flag) != 0) {
                int remaining = record.flags = flags & ~flag;
                HolderInfo info;
                if (flag == 4) {
                    info = record.preInfo;
                } else {
                    // Only 4 and 8 are accepted; any other flag that is set on the record ends in
                    // this exception.
                    if (flag != 8) {
                        throw new IllegalArgumentException("Must provide flag PRE or POST");
                    }
                    info = record.postInfo;
                }
                // 0xc is 4|8. Only the pre and post bits keep a record alive. For example, flags
                // 13 popped with 8 leaves 5 and the record stays. Popping 4 then leaves 1, and the
                // record is freed.
                if ((remaining & 0xc) == 0) {
                    records.removeAt(index);
                    // Fields are reset before release so a pooled record keeps no info from this
                    // holder.
                    record.flags = 0;
                    record.preInfo = null;
                    record.postInfo = null;
                    HolderRecord.pool.release(record);
                }
                return info;
            }
        }
        return null;
    }

    /**
     * Clears bit 1 only. The record stays even if no bits remain.
     */
    public void unmarkHolder(Holder holder) {
        HolderRecord record = (HolderRecord) ((SimpleMap) prefs).getOrDefault(holder, null);
        if (record == null) {
            return;
        }
        record.flags &= ~1;
    }

    /**
     * Scans from the last index and stops at the first identical value. The slot is marked REMOVED
     * and the map is flagged for later compaction instead of being shifted now.
     */
    public void removeHolder(Holder holder) {
        LongSparseMap byId = (LongSparseMap) context;
        int index = byId.size() - 1;
        while (index >= 0) {
            if (holder != byId.valueAt(index)) {
                index--;
                continue;
            }
            Object[] values = byId.values;
            Object value = values[index];
            Object removed = LongSparseMap.REMOVED;
            if (value != removed) {
                values[index] = removed;
                byId.garbage = true;
            }
            break;
        }
        HolderRecord record = (HolderRecord) ((SimpleMap) prefs).remove(holder);
        if (record != null) {
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            HolderRecord.pool.release(record);
        }
    }

    public void saveLogin(long studentId, String username, String fullName,
                          String instituteCode, String instituteName,
                          String token, String password) {
        // A new 16-byte salt per save gives 32 hex characters. Saving the same login again
        // replaces its hash.
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = toHex(saltBytes);
        // The per-key entries keep one credential set for each institute and username. The
        // unsuffixed fields describe only the current login and are overwritten.
        String key = sessionKey(instituteCode, username);
        ((SharedPreferences) prefs).edit()
                .putLong("student_id", studentId)
                .putString("username", username)
                .putString("full_name", fullName)
                .putString("institute_code", instituteCode)
                .putString("institute_name", instituteName)
                .putString("last_institute_code", instituteCode)
                .putString("token", token)
                .putBoolean("needs_reauth", false)
                .putString("cred_salt_" + key, salt)
                .putString("cred_hash_" + key, hashPassword(password, salt))
                .putLong("cred_id_" + key, studentId)
                .putString("cred_name_" + key, fullName)
                .putString("cred_inst_" + key, instituteName)
                .putString("cred_token_" + key, token)
                .apply();
    }

    /**
     * 0 when nothing is saved. Any id of 0 or below counts as logged out.
     */
    public long getStudentId() {
        return ((SharedPreferences) prefs).getLong("student_id", 0);
    }

    public boolean isLoggedIn() {
        return getStudentId() > 0;
    }

    /**
     * The key is scoped to the current student. With no login the value goes under id 0.
     */
    public void setLastSync(long time) {
        ((SharedPreferences) prefs).edit().putLong("last_sync_" + getStudentId(), time).apply();
    }

    public void setSubscriptionInactive(boolean inactive) {
        ((SharedPreferences) prefs).edit().putBoolean("sub_inactive_" + getStudentId(), inactive).apply();
    }

    /**
     * PBKDF2-HMAC-SHA1, 20000 iterations, 256 bits, giving 64 hex characters. The salt used is the
     * UTF-8 bytes of the hex string. Changing any parameter makes stored hashes stop matching. Any
     * failure surfaces as IllegalStateException.
     */
    public static String hashPassword(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                    salt.getBytes(StandardCharsets.UTF_8), 20000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
            return toHex(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase digits per byte, negative bytes included: -1 gives "ff". An empty array
        // gives "".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Kind 5 builds a state holder; any other value builds the holder-record maps.
     */
    public SessionStore(int kind) {
        switch (kind) {
            case 5:
                prefs = new z_2();
                context = new SettableResult();
                // Both fields must be assigned before this call, since setState reads them.
                setState(StateHolder.INITIAL);
                return;
            default:
                prefs = new SimpleMap();
                context = new LongSparseMap();
                return;
        }
    }

    /**
     * Colors and positions are parallel lists. Positions must be at least as long as colors, extra
     * positions are ignored, and a null element throws on unboxing.
     */
    public SessionStore(ArrayList colors, ArrayList positions) {
        int size = colors.size();
        prefs = new int[size];
        context = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) prefs)[i] = (Integer) colors.get(i);
            ((float[]) context)[i] = (Float) positions.get(i);
        }
    }

    public SessionStore(int startColor, int endColor) {
        // Two stops at 0 and 1.
        prefs = new int[]{startColor, endColor};
        context = new float[]{0.0F, 1.0F};
    }

    public SessionStore(int startColor, int centerColor, int endColor) {
        // The center color sits at 0.5.
        prefs = new int[]{startColor, centerColor, endColor};
        context = new float[]{0.0F, 0.5F, 1.0F};
    }

    public SessionStore(EditText editText) {
        this.prefs = editText;
        context = new InputWatcher(editText);
        // The watcher is attached before the factory is set, so it sees every later edit.
        editText.addTextChangedListener((TextWatcher) context);
        // The shared editable factory is created once, looking up the layout's change watcher class by reflection.
        if (WatcherEditableFactory.instance == null) {
            Object lock = WatcherEditableFactory.LOCK;
            // Checked again under the lock so only one factory is ever installed.
            synchronized (lock) {
                if (WatcherEditableFactory.instance == null) {
                    WatcherEditableFactory factory = new WatcherEditableFactory();
                    try {
                        // Loaded without initialising the class. If the lookup fails the factory
                        // is still installed, with the watcher class left unset.
                        WatcherEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false,
                                WatcherEditableFactory.class.getClassLoader());
                    } catch (Throwable ignored) {}
                    WatcherEditableFactory.instance = factory;
                }
            }
        }
        editText.setEditableFactory(WatcherEditableFactory.instance);
    }

    /**
     * Pairs a window delegate with its callback adapter for the action-mode methods.
     */
    public SessionStore(WindowDelegate delegate, ActionModeCallbackAdapter adapter) {
        this.context = delegate;
        this.prefs = adapter;
    }
}

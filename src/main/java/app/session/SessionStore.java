/*
 * Persists the signed-in student's session and saved per-account credentials in private
 * SharedPreferences behind a lazily created shared instance. saveLogin writes the current-session
 * fields and, under a sessionKey-derived suffix, a salted PBKDF2 password hash with the account's
 * id, name, institute and token. The last-sync time and subscription flag are stored per current
 * student id, where 0 means nobody is signed in.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The signed-in student's session. prefs holds the "session" SharedPreferences and context the
 * application context.
 */
public final class SessionStore {

    public static SessionStore instance;

    public final SharedPreferences prefs;
    public final Context context;

    public SessionStore(Context context) {
        // The application context is kept so the singleton holds no Activity alive.
        this.context = context.getApplicationContext();
        prefs = this.context
                .getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** Credential key: one login saved per username per institute. */
    public static String sessionKey(String instituteCode, String username) {
        // Case and whitespace are normalised, so " ab1 " and "Jane" give "AB1|jane" however the
        // user typed them.
        return instituteCode.trim().toUpperCase() + "|" + username.trim().toLowerCase();
    }

    public static synchronized SessionStore getInstance(Context context) {
        // Only the first caller's context is used; later calls ignore their argument.
        if (instance == null) {
            instance = new SessionStore(context);
        }
        return instance;
    }

    /** Device id, cached in the preferences after the first lookup. */
    public String getDeviceId() {
        String id = prefs.getString("device_id", null);
        if (id == null) {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID can be null, so a random UUID is used instead; storing it keeps the id
            // stable on later calls.
            id = (androidId != null) ? androidId : UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public void saveLogin(long studentId, String username, String fullName,
                          String instituteCode, String instituteName,
                          String token, String password) {
        byte[] saltBytes = new byte[16];
        // 16 random bytes give a 32-character hex salt, fresh on every login.
        new SecureRandom().nextBytes(saltBytes);
        String salt = toHex(saltBytes);
        String key = sessionKey(instituteCode, username);
        // One editor applies all fields together asynchronously, and needs_reauth is cleared.
        prefs.edit()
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

    public long getStudentId() {
        return prefs.getLong("student_id", 0);
    }

    public boolean isLoggedIn() {
        return getStudentId() > 0;
    }

    public void setLastSync(long time) {
        // Keyed per student, so student 42 writes last_sync_42; with no session the value lands
        // under last_sync_0.
        prefs.edit().putLong("last_sync_" + getStudentId(), time).apply();
    }

    public void setSubscriptionInactive(boolean inactive) {
        prefs.edit().putBoolean("sub_inactive_" + getStudentId(), inactive).apply();
    }

    public static String hashPassword(String password, String salt) {
        try {
            // The UTF-8 bytes of the hex salt string, not the raw salt bytes, feed PBKDF2 at 20000
            // iterations for a 256-bit key, so the result is 64 hex characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                    salt.getBytes(StandardCharsets.UTF_8), 20000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
            return toHex(hash);
        } catch (Exception e) {
            // Checked crypto exceptions are rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x prints a Byte as unsigned two-digit hex, so -1 becomes "ff" and 10 becomes "0a".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

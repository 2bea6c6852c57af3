package com.qualenex.student;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.client.ApiClientFactory;
import app.data.ExamDatabase;
import app.session.ServerClock;
import app.session.SessionStore;
import app.sync.NetworkChecker;
import app.sync.SyncManager;

import com.qualenex.student.net.ApiModels;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import stubs.StudentBackend;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the backend stand-in, WorkManager as Android starts it, fresh singletons. */
final class TestApp {
    static final String INSTITUTE = "NFA01";

    static StudentBackend start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (ExamDatabase.instance != null) ExamDatabase.instance.helper.close();
        ExamDatabase.instance = null;
        // A post whose message went with the last test's looper would leave these deaf to posts.
        for (LiveData<?> data : new LiveData<?>[] {NetworkChecker.online, SyncManager.syncState}) {
            ReflectionHelpers.setField(LiveData.class, data, "mPendingData", ReflectionHelpers.getStaticField(LiveData.class, "NOT_SET"));
        }
        NetworkChecker.online.setValue(null);
        SessionStore.instance = null;
        ServerClock.offset = 0;
        // What the start-up provider does on Android, anew for each test's application.
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        StudentBackend backend = new StudentBackend().start(0);
        prefs().edit().putString("server_url", backend.baseUrl()).commit();
        return backend;
    }

    /** A student signed in and synced, as LoginTask leaves it; the test has switched the subscription on. */
    static void signIn(StudentBackend backend, String username, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionStore session = SessionStore.getInstance(context);
        ApiModels.LoginResponse login = ApiClientFactory.create(context)
                .login(new ApiModels.LoginRequest(INSTITUTE, username, password, session.getDeviceId())).execute().body();
        session.saveLogin(login.student.id, login.student.username, login.student.fullName,
                login.student.instituteCode, login.student.instituteName, login.token, password);
        if (!SyncManager.syncNow(context)) throw new AssertionError("sync failed");
    }

    /** Runs the main looper until the condition holds; the app's executors are real threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The active network with internet over the given transport, or none for -1. */
    static void network(int transport) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (transport < 0) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void sql(String sql, Object... args) {
        ExamDatabase.getInstance(RuntimeEnvironment.getApplication()).helper.getWritableDatabase().execSQL(sql, args);
    }

    static SharedPreferences prefs() {
        return SessionStore.getInstance(RuntimeEnvironment.getApplication()).prefs;
    }
}

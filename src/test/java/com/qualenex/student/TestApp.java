package com.qualenex.student;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.data.ExamDatabase;
import app.session.SessionPrefs;
import app.session.SessionStore;

import stubs.StudentBackend;

/** What the tests share: the backend stand-in, WorkManager as Android starts it, fresh singletons. */
final class TestApp {
    static final String INSTITUTE = "NFA01";

    static StudentBackend start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ExamDatabase.instance = null;
        SessionStore.instance = null;
        SessionPrefs.offset = 0;
        WorkManager.initialize(context, new Configuration.Builder().build());
        StudentBackend backend = new StudentBackend().start(0);
        prefs().edit().putString("server_url", backend.baseUrl()).commit();
        return backend;
    }

    static SharedPreferences prefs() {
        return (SharedPreferences) SessionStore.getInstance(RuntimeEnvironment.getApplication()).prefs;
    }
}

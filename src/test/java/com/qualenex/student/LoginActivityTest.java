/*
 * Checks that the sign-in screen builds with its institute code field and a button labelled "Sign
 * in", while the backend is running.
 */
package com.qualenex.student;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import com.qualenex.student.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StudentBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    StudentBackend backend;

    @Before public void setUp() throws Exception { backend = TestApp.start(); }
    @After public void tearDown() { backend.stop(); }

    @Test public void opensTheSignInForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.instituteCodeField);
        assertEquals("Sign in", activity.signInButton.getText().toString());
    }
}

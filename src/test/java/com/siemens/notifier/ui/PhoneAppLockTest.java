/*
 * Exercises the phone app's password lock under Robolectric. Each test starts SplashActivity with
 * an intent, follows the activity it launches with WatchTestSupport.next, and then acts on that
 * screen's views. The first test sets a password through the first-run dialog and setup form. The
 * others seed a saved credential and the USE_PASSWORD and SECURITY_LEVEL preferences through
 * lockedStart, so the splash routes to LoginActivity. They then check wrong-password counting and
 * the wipe it leads to, the forgot-password reset, the legal screen, and fingerprint unlock
 * through the biometric prompt shadow.
 */
package com.siemens.notifier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.*;

import com.siemens.notifier.R;
import com.siemens.notifier.WatchTestSupport;
import com.siemens.notifier.application.NotifierApplication;
import com.siemens.notifier.ui.activities.*;
import com.siemens.notifier.ui.fragments.PasswordSetupFragment;
import com.siemens.notifier.storage.LocalLoginDataStorage;
import com.siemens.notifier.storage.LoginCredential;
import com.siemens.notifier.util.NotifierPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PhoneAppLockTest {

    /**
     * The Robolectric application; storage and preferences built on it hold the state the app
     * reads when the splash starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Done before any activity is built, since every test begins at the splash.
        WatchTestSupport.installHost();
        // Granted in advance, so every start path sees notification posting as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * setup() runs create, start and resume, so whatever the splash launches is already queued
     * when this returns; callers hand the splash to WatchTestSupport.next to reach that screen.
     */
    private static SplashActivity start(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * Fills the password field and taps login, the same path a user takes; the outcome is read
     * afterwards from the started activities or dialogs.
     */
    private static void type(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.login_cred)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** First run: the "set a password?" dialog, the setup, and the next start asks for it. */
    @Test
    public void firstRunPasswordIsAskedOnNextStart() {
        // With no password stored, a fresh start reaches BaseActivity, which shows the
        // set-a-password dialog that confirm accepts.
        BaseActivity base = WatchTestSupport.next(start(new Intent()), BaseActivity.class);
        PhoneLocalConnectionTest.confirm();
        // The idle lets the setup fragment's transaction run before its view is read.
        WatchTestSupport.idle(100);
        // The setup form is read by child position: 0 password, 1 repeat, 2 submit; a reordered
        // layout breaks these casts.
        LinearLayout form = (LinearLayout) ((PasswordSetupFragment) base.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_left)).getView();
        ((EditText) form.getChildAt(0)).setText("4711");
        ((EditText) form.getChildAt(1)).setText("4711");
        form.getChildAt(2).performClick();
        WatchTestSupport.idle(100);

        // The application's current activity is cleared before the second start, so the splash
        // runs without the previous main screen set.
        NotifierApplication.setCurrentActivity(null);
        // A view intent carrying a notification link; after a correct login it must reach
        // BaseActivity unchanged as the URI extra.
        Uri link = Uri.parse("https://notifier.example/notification?id=n1");
        LoginActivity login = WatchTestSupport.next(start(new Intent(Intent.ACTION_VIEW, link)), LoginActivity.class);
        // A wrong password starts nothing, while the saved one starts BaseActivity.
        type(login, "0000");
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, "4711");
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(link.toString(), main.getStringExtra("URI"));
    }

    /**
     * Seeds a locked app (saved credential, USE_PASSWORD on, SECURITY_LEVEL set), starts the
     * splash and returns the login screen it opens, so each caller begins with no failed attempts.
     */
    private LoginActivity lockedStart() {
        new LocalLoginDataStorage(app).save(new LoginCredential("4711"));
        new NotifierPreferences(app).setBoolean("USE_PASSWORD", true);
        new NotifierPreferences(app).setInt("SECURITY_LEVEL", 2);
        return WatchTestSupport.next(start(new Intent()), LoginActivity.class);
    }

    @Test
    public void rootedDeviceWarnsFirst() {
        // With build tags "test-keys" the splash starts nothing until its dialog is confirmed, and
        // only then opens the main screen.
        ShadowBuild.setTags("test-keys");
        SplashActivity splash = start(new Intent());
        assertNull(shadowOf(splash).getNextStartedActivity());
        PhoneLocalConnectionTest.confirm();
        WatchTestSupport.next(splash, BaseActivity.class);
    }

    /** The ninth wrong password warns, the tenth wipes the app data and opens the main screen. */
    @Test
    public void tenthWrongPasswordWipesTheData() {
        LoginActivity login = lockedStart();
        // Nine wrong attempts: the ninth shows the reset warning instead of starting anything.
        for (int attempt = 1; attempt <= 9; attempt++) {
            type(login, "0000");
        }
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.incorrect_pwd_reset_dialog_body), shadowOf(warning).getMessage());
        // Accepting the warning keeps the login screen; the tenth wrong attempt then starts
        // BaseActivity after the credential is deleted and USE_PASSWORD is turned off.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, "0000");
        WatchTestSupport.next(login, BaseActivity.class);
        assertNull(new LocalLoginDataStorage(login).getCredential());
        assertFalse(new NotifierPreferences(login).getBoolean("USE_PASSWORD"));
    }

    @Test
    public void forgotPasswordWipesAndLegalOpens() {
        LoginActivity login = lockedStart();
        // The legal link opens LegalActivity; tapping its first entry swaps the list fragment for
        // a scroll view whose first child must hold text.
        login.findViewById(R.id.legal_tv).performClick();
        LegalActivity legal = WatchTestSupport.next(login, LegalActivity.class);
        ListView entries = (ListView) legal.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        shadowOf(entries).performItemClick(0);
        WatchTestSupport.idle(100);
        ScrollView text = (ScrollView) legal.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        assertTrue(((TextView) text.getChildAt(0)).getText().length() > 0);

        // Forgot password asks for confirmation; once confirmed, the credential is gone and the
        // main screen opens.
        login.findViewById(R.id.reset_password).performClick();
        PhoneLocalConnectionTest.confirm();
        WatchTestSupport.next(login, BaseActivity.class);
        assertNull(new LocalLoginDataStorage(login).getCredential());
    }

    @Test
    public void fingerprintOpensTheMainScreen() {
        LoginActivity login = lockedStart();
        // The first wait lets the login screen show its prompt before the shadow reports success;
        // the second lets the success callback start the main screen.
        WatchTestSupport.idle(500);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        WatchTestSupport.idle(500);
        WatchTestSupport.next(login, BaseActivity.class);
    }
}

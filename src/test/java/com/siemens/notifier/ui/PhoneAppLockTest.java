package com.siemens.notifier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.siemens.notifier.R;
import com.siemens.notifier.WatchTestSupport;
import com.siemens.notifier.application.NotifierApplication;
import com.siemens.notifier.ui.activities.BaseActivity;
import com.siemens.notifier.ui.activities.LegalActivity;
import com.siemens.notifier.ui.activities.LoginActivity;
import com.siemens.notifier.ui.activities.SplashActivity;
import com.siemens.notifier.ui.fragments.PasswordSetupFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PhoneAppLockTest {

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static SplashActivity start(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static void type(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.login_cred)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** First run: the "set a password?" dialog, the setup, and the next start asks for it. */
    @Test
    public void firstRunPasswordIsAskedOnNextStart() {
        BaseActivity base = WatchTestSupport.next(start(new Intent()), BaseActivity.class);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(base.getString(R.string.application_password_dialog_title), shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WatchTestSupport.idle(100);
        PasswordSetupFragment setup = (PasswordSetupFragment) base.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_left);
        LinearLayout form = (LinearLayout) setup.getView();
        ((EditText) form.getChildAt(0)).setText("4711");
        ((EditText) form.getChildAt(1)).setText("4711");
        form.getChildAt(2).performClick();
        WatchTestSupport.idle(100);

        NotifierApplication.createDialog(null); // a new process has no activity in front yet
        Uri link = Uri.parse("https://notifier.example/notification?id=n1");
        LoginActivity login = WatchTestSupport.next(start(new Intent(Intent.ACTION_VIEW, link)), LoginActivity.class);
        type(login, "0000");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        type(login, "4711");
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(link.toString(), main.getStringExtra("URI"));
        assertTrue(login.isFinishing());
    }
}

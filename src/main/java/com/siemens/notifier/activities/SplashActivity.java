/*
 * Launch screen that checks for a rooted device before moving on to HomeScreenActivity. On an
 * unrooted device the home screen opens after a one-second delay; on a rooted one a non-cancelable
 * dialog lets the user continue anyway or quit. Either way the NFR build flag is saved to
 * PreferenceStore during onCreate. onDestroy drops the pending delayed start and closes the
 * dialog.
 */
package com.siemens.notifier.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.util.RootDetector;

public class SplashActivity extends WearableActivity {

    Dialog rootCheckDialog;
    /**
     * Delivers the delayed home screen start; onDestroy clears it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);

        boolean isDeviceRooted = new RootDetector().isDeviceRooted();
        Logger.log("isDeviceRooted ? ", "isDeviceRooted " + isDeviceRooted);
        if(isDeviceRooted) {
            showRootWarning();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openHomeScreen();
                }
            }, 1000);
        }
        // Runs on both branches, right away, before either the delay or the dialog resolves.
        markNfrApk();
    }

    private void markNfrApk() {
        // Read from a boolean resource, so the value is fixed per build and stored under
        // IS_NFR_APK.
        boolean isNfrFlag = getResources().getBoolean(R.bool.nfr_testing);
        PreferenceStore store = new PreferenceStore(getApplicationContext());
        store.saveBoolean(isNfrFlag, "IS_NFR_APK");
    }

    private void showRootWarning() {
        rootCheckDialog = new Dialog(this);
        rootCheckDialog.setContentView(R.layout.rootcheck);
        // Non-cancelable, so back or an outside touch cannot dismiss it; only the two buttons
        // leave this state.
        rootCheckDialog.setCancelable(false);
        rootCheckDialog.show();

        FloatingActionButton accept = rootCheckDialog.findViewById(R.id.btnaccept);
        FloatingActionButton cancel = rootCheckDialog.findViewById(R.id.btncancel);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomeScreen();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.confirmed_toast));
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel finishes the splash without opening the home screen.
                finish();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.cancelled_toast));
            }
        });
    }

    public void openHomeScreen() {
        Intent homeScreenIntent = new Intent(this, HomeScreenActivity.class);
        startActivity(homeScreenIntent);
        // Finishing removes the splash from the back stack, so back from home does not return
        // here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A home screen still pending is not opened once the splash is gone.
        handler.removeCallbacksAndMessages(null);
        // Only cancelled if it was created and is still showing, so leaving from the unrooted path
        // does nothing here.
        if (rootCheckDialog != null) {
            if (rootCheckDialog.isShowing()) {
                rootCheckDialog.cancel();
            }
        }
    }
}

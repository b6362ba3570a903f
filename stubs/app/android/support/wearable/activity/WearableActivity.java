/*
 * Stand-in for com.google.android.support:wearable's WearableActivity, which no registry serves.
 * The watch screens extend it and call setAmbientEnabled() right after setContentView; ambient
 * mode belongs to the watch's runtime, which the host (Robolectric) does not have, so this is a
 * plain Activity that records the call.
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {

    private boolean ambientEnabled;

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public boolean isAmbientEnabled() {
        return ambientEnabled;
    }
}

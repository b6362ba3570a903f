/*
 * Stand-in for com.google.android.support:wearable's WearableActivity, which no registry serves.
 * The watch screens extend it and call setAmbientEnabled() right after setContentView; ambient
 * mode belongs to the watch's runtime, which the host (Robolectric) does not have, so this is a
 * plain Activity on which the call does nothing.
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {

    public void setAmbientEnabled() {
    }
}

/*
 * Assigns the given DemoPopup to the activity's logoutHandler field, wiring the handler in from
 * outside the activity.
 */
package com.siemens.notifier.activities;

import com.siemens.notifier.connectivity.DemoPopup;

public final class EdgeClientInformationInjector {
    public static void inject(EdgeClientInformationActivity activity, DemoPopup demoPopup) {
        activity.logoutHandler = demoPopup;
    }
}

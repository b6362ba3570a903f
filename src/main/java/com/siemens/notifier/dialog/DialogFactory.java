/*
 * Builds a plain Dialog bound to the given activity; the injectable constructor only logs that it
 * was created.
 */
package com.siemens.notifier.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.siemens.notifier.connectivity.Logger;

import javax.inject.Inject;

public class DialogFactory {

    @Inject
    public DialogFactory() {
        Logger.log("SonarQube_Log","DialogFactory constructor");
    }

    public Dialog createDialog(Activity activity) {
        return new Dialog(activity);
    }

}

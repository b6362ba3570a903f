/*
 * Supplies the context and dialog bindings: the application object itself serves as the singleton
 * Context, while DialogFactory and DemoPopup are new objects on every call.
 */
package com.siemens.notifier.di;

import android.content.Context;

import com.siemens.notifier.application.WearApplication;
import com.siemens.notifier.connectivity.DemoPopup;
import com.siemens.notifier.dialog.DialogFactory;

import javax.inject.Singleton;

public class ServiceModule {

    @Singleton
    Context provideContext(WearApplication application) {
        return application;
    }


    DialogFactory provideDialogFactory() {
        return new DialogFactory();
    }

    DemoPopup provideDemoPopup(Context context, DialogFactory dialogFactory) {
        return new DemoPopup(context, dialogFactory);
    }


}

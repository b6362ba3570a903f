/*
 * Holds the application object given at construction and hands out that same instance from
 * provideApplication, marked as a singleton binding.
 */
package com.siemens.notifier.di;

import com.siemens.notifier.application.WearApplication;

import javax.inject.Singleton;

public class AppModule {

    WearApplication application;

    public AppModule(WearApplication application) {
        this.application = application;
    }


    @Singleton
    WearApplication provideApplication() {
        return application;
    }


}

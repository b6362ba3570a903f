/*
 * Dagger factory for the application binding. get and provideInstance both call the module's
 * provideApplication and pass the result through checkNotNullFromProvides, which throws instead of
 * returning null. The static create and provideApplication methods let callers use it without
 * holding an instance.
 */
package com.siemens.notifier.di;

import com.siemens.notifier.application.WearApplication;

public final class AppModule_ProvideApplicationFactory implements dagger.internal.Factory<WearApplication> {
    private final AppModule module;

    public AppModule_ProvideApplicationFactory(AppModule module) {
        this.module = module;
    }

    public static AppModule_ProvideApplicationFactory create(AppModule module) {
        return new AppModule_ProvideApplicationFactory(module);
    }

    public static WearApplication provideApplication(AppModule instance) {
        return dagger.internal.Preconditions.checkNotNullFromProvides(instance.provideApplication());
    }

    public WearApplication provideInstance() {
        return provideApplication(module);
    }

    @Override
    public WearApplication get() {
        return provideInstance();
    }
}

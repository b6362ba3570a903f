package com.siemens.notifier.di;

import com.siemens.notifier.application.WearApplication;

public final class AppModule_ProvideApplicationFactory implements a.a.b_2<WearApplication> {
    private final AppModule module;

    public AppModule_ProvideApplicationFactory(AppModule module) {
        this.module = module;
    }

    public static AppModule_ProvideApplicationFactory create(AppModule module) {
        return new AppModule_ProvideApplicationFactory(module);
    }

    public static WearApplication provideApplication(AppModule instance) {
        return a.a.d_2.b(instance.provideApplication());
    }

    /**
     * Asks the module on every call; the module always returns the instance it was built with.
     */
    public WearApplication provideInstance() {
        return provideApplication(module);
    }

    /**
     * get() is typed Object, so callers get the application without a static type.
     */
    @Override
    public Object get() {
        return provideInstance();
    }
}

package com.siemens.notifier.di;

import android.content.Context;

import com.siemens.notifier.application.WearApplication;

import javax.inject.Provider;

/**
 * Dagger factory for the Context binding. Each get takes the application from the supplied
 * provider, asks the service module to turn it into a Context, and rejects a null result through
 * checkNotNullFromProvides. The static methods offer the same steps without an instance.
 */
public final class ContextFactory implements dagger.internal.Factory<Context> {
    private final ServiceModule module;
    private final Provider<WearApplication> applicationProvider;

    public ContextFactory(ServiceModule module, Provider<WearApplication> applicationProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
    }

    public static Context provideContext(ServiceModule instance, WearApplication application) {
        return dagger.internal.Preconditions.checkNotNullFromProvides(instance.provideContext(application));
    }

    public static ContextFactory create(ServiceModule module, Provider<WearApplication> applicationProvider) {
        return new ContextFactory(module, applicationProvider);
    }

    /**
     * The application provider is read on every call, so any caching depends on how that provider
     * was wrapped.
     */
    public Context provideInstance() {
        return provideContext(module, applicationProvider.get());
    }

    @Override
    public Context get() {
        return provideInstance();
    }
}

/*
 * Builds the object graph behind AppComponent. The builder requires an AppModule and supplies a
 * default ServiceModule. initialize then wraps the application and context factories in
 * DoubleCheck, so each object is created once per component and shared. Each inject call builds a
 * DemoPopup from the cached context and a dialog factory from the service module, and hands it to
 * that activity's injector.
 */
package com.siemens.notifier.di;

import android.content.Context;

import com.siemens.notifier.activities.EdgeClientInformationActivity;
import com.siemens.notifier.activities.EdgeClientInformationInjector;
import com.siemens.notifier.activities.EdgeConnectionLoginActivity;
import com.siemens.notifier.activities.EdgeConnectionLoginInjector;
import com.siemens.notifier.application.WearApplication;
import com.siemens.notifier.connectivity.DemoPopup;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {

    private final ServiceModule serviceModule;
    private final DaggerAppComponent self = this;
    private Provider<WearApplication> applicationProvider;
    private Provider<Context> contextProvider;

    private DaggerAppComponent(AppModule appModule, ServiceModule serviceModule) {
        this.serviceModule = serviceModule;
        initialize(appModule, serviceModule);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final AppModule appModule, final ServiceModule serviceModule) {
        // Order matters: the context factory takes applicationProvider, so that field must be
        // assigned first or the context factory would hold null.
        this.applicationProvider = dagger.internal.DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(appModule));
        this.contextProvider = dagger.internal.DoubleCheck.provider(ContextFactory.create(serviceModule, applicationProvider));
    }

    @Override
    public void inject(EdgeClientInformationActivity activity) {
        injectClientInformationActivity(activity);
    }

    @Override
    public void inject(EdgeConnectionLoginActivity activity) {
        injectConnectionLoginActivity(activity);
    }

    /**
     * Runs again for each injection; the dialog factory passed in comes from
     * ServiceModule.provideDialogFactory, which builds a new one on every call.
     */
    private DemoPopup provideDemoPopup() {
        return DemoPopupFactory.provideDemoPopup(this.serviceModule, contextProvider.get(), DialogFactoryFactory.provideDialogFactory(this.serviceModule));
    }


    private EdgeClientInformationActivity injectClientInformationActivity(EdgeClientInformationActivity instance) {
        EdgeClientInformationInjector.inject(instance, this.provideDemoPopup());
        return instance;
    }


    private EdgeConnectionLoginActivity injectConnectionLoginActivity(EdgeConnectionLoginActivity instance) {
        EdgeConnectionLoginInjector.inject(instance, this.provideDemoPopup());
        return instance;
    }


    public static final class Builder {
        private AppModule appModule;
        private ServiceModule serviceModule;

        private Builder() {
        }

        public Builder setAppModule(AppModule appModule) {
            // A null module is rejected here at once rather than at build time.
            this.appModule = dagger.internal.Preconditions.checkNotNull(appModule);
            return this;
        }

        public Builder setServiceModule(ServiceModule serviceModule) {
            this.serviceModule = dagger.internal.Preconditions.checkNotNull(serviceModule);
            return this;
        }

        /**
         * A missing AppModule makes checkBuilderRequirement throw; a missing ServiceModule is
         * replaced by a new default one.
         */
        public AppComponent build() {
            dagger.internal.Preconditions.checkBuilderRequirement(appModule, AppModule.class);
            if (serviceModule == null) {
                this.serviceModule = new ServiceModule();
            }
            return new DaggerAppComponent(appModule, serviceModule);
        }
    }

}

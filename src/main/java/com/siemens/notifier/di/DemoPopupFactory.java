/*
 * Dagger factory that builds a DemoPopup by delegating to ServiceModule.provideDemoPopup. get()
 * pulls the context and the dialog factory from their providers on every call.
 * checkNotNullFromProvides makes a null from the module fail right away instead of being injected.
 */
package com.siemens.notifier.di;

import android.content.Context;

import com.siemens.notifier.connectivity.DemoPopup;
import com.siemens.notifier.dialog.DialogFactory;

import javax.inject.Provider;

public final class DemoPopupFactory implements dagger.internal.Factory<DemoPopup> {
    private ServiceModule module;
    private Provider<Context> contextProvider;
    private Provider<DialogFactory> dialogFactoryProvider;

    /**
     * The component calls this static path, passing the context and dialog factory directly rather
     * than through providers.
     */
    public static DemoPopup provideDemoPopup(ServiceModule instance, Context context, DialogFactory dialogFactory) {
        return dagger.internal.Preconditions.checkNotNullFromProvides(instance.provideDemoPopup(context, dialogFactory));
    }

    public DemoPopup provideInstance() {
        // Each get() builds a new popup, with no caching here, so any reuse has to come from the
        // component's scoping.
        return provideDemoPopup(module, contextProvider.get(), dialogFactoryProvider.get());
    }

    @Override
    public DemoPopup get() {
        return provideInstance();
    }
}

/*
 * Dagger factory for DialogFactory: the static provideDialogFactory asks the given service module
 * for a new DialogFactory and throws rather than return null.
 */
package com.siemens.notifier.di;

import com.siemens.notifier.dialog.DialogFactory;

public final class DialogFactoryFactory implements dagger.internal.Factory<DialogFactory> {
    private ServiceModule module;

    public static DialogFactory provideDialogFactory(ServiceModule instance) {
        return dagger.internal.Preconditions.checkNotNullFromProvides(instance.provideDialogFactory());
    }

    public DialogFactory provideInstance() {
        return provideDialogFactory(module);
    }

    @Override
    public DialogFactory get() {
        return provideInstance();
    }
}

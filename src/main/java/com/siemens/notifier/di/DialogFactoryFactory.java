package com.siemens.notifier.di;

import com.siemens.notifier.dialog.DialogFactory;

public final class DialogFactoryFactory implements a.a.b_2<DialogFactory> {
    private ServiceModule module;

    /**
     * The component calls this; each call creates a new DialogFactory.
     */
    public static DialogFactory provideDialogFactory(ServiceModule instance) {
        return a.a.d_2.b(instance.provideDialogFactory());
    }

    public DialogFactory provideInstance() {
        return provideDialogFactory(module);
    }

    @Override
    public Object get() {
        return provideInstance();
    }
}

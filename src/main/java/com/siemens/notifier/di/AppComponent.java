/*
 * Singleton-scoped Dagger component that fills in the dependencies of the two Edge activities,
 * with one inject method for each activity type.
 */
package com.siemens.notifier.di;

import com.siemens.notifier.activities.EdgeClientInformationActivity;
import com.siemens.notifier.activities.EdgeConnectionLoginActivity;

import javax.inject.Singleton;

@Singleton
public interface AppComponent {

    void inject(EdgeClientInformationActivity edgeClientInformationActivity);

    void inject(EdgeConnectionLoginActivity edgeConnectionLoginActivity);

}

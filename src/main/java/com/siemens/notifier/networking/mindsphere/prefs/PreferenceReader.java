/*
 * Reads one string preference per call by building a new PreferenceStore over the held Context. It
 * delegates to readStringWithDefault, passing the caller's key and default value.
 */
package com.siemens.notifier.networking.mindsphere.prefs;

import android.content.Context;

import com.siemens.notifier.connectivity.PreferenceStore;

public class PreferenceReader {

    private Context context;

    public PreferenceReader(Context context){
        this.context = context;
    }
    
    public String read(String key, String defaultValue) {
        return new PreferenceStore(context).readStringWithDefault(key, defaultValue);
    }
}

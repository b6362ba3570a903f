/*
 * Wraps the private NOTIFIER_PREFERENCES file with typed read and write helpers. Each write first
 * reopens an editor into the shared editor field and then commits, so the value is written
 * synchronously before the method returns. Reads fall back to defaults when a key is missing.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private Context context;
    private SharedPreferences.Editor editor;
    private String showDownArrowKey = "SHOW_DOWN_ARROW";
    private String backgroundRetryFailedKey = "BACKGROUND_RETRY_FAILED";
    private String locationFlagKey = "LOCATION_FLAG";
    private String keepConnectionFlagKey = "KEEP_CONNECTION_FLAG";

    public PreferenceStore(Context context){
        this.context = context;
    }


    /**
     * With a null context there is no preference file, and callers receive null.
     */
    private SharedPreferences getPreferences(){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("NOTIFIER_PREFERENCES", Context.MODE_PRIVATE);
            return sharedPreferences;
        }
        return null;

    }

    /**
     * Replaces the editor field only when preferences exist; with a null context the field keeps
     * whatever it held before.
     */
    private void openEditor() {
        SharedPreferences sharedPreferences = getPreferences();
        if(sharedPreferences!=null){
            editor = sharedPreferences.edit();
        }

    }

    /**
     * Reads KEEP_CONNECTION_FLAG and returns false both when the key is absent and when there is
     * no context.
     */
    public Boolean isKeepConnectionEnabled(){
        SharedPreferences sharedPreferences = getPreferences();
        if(sharedPreferences!=null){
            return sharedPreferences.getBoolean(keepConnectionFlagKey,false);
        }
        return false;
    }

    /**
     * A missing key gives an empty string, but a null context gives null, so callers must handle
     * both.
     */
    public String readString(String key){
        SharedPreferences sharedPreferences = getPreferences();
        if(sharedPreferences!=null){
            return sharedPreferences.getString(key,"");
        }
        return null;
    }

    /**
     * commit writes to storage before returning; its boolean result is dropped here.
     */
    public void saveLong(Long data,String key){
        openEditor();
        editor.putLong(key,data);
        editor.commit();

    }

    public void saveString(String data,String key){
        openEditor();
        editor.putString(key,data);
        editor.commit();
    }

    public void saveBackgroundRetryFailed(boolean backgroundRetryFailed){
        openEditor();
        editor.putBoolean(backgroundRetryFailedKey,backgroundRetryFailed);
        editor.commit();
    }

    public void saveBoolean(boolean data,String key){
        openEditor();
        editor.putBoolean(key,data);
        editor.commit();

    }

    /**
     * Like readString but with the caller's default for a missing key; a null context still
     * returns null rather than that default.
     */
    public String readStringWithDefault(String key,String defaultValue){
        SharedPreferences sharedPreferences = getPreferences();
        if(sharedPreferences!=null){
            return sharedPreferences.getString(key,defaultValue);
        }
        return null;
    }

    /**
     * Returns the result of commit, so false means the removal was not written; it also returns
     * false with a null context.
     */
    public boolean removeKey(String key){
        openEditor();
        if(editor!=null){
            return editor.remove(key).commit();
        }
        return false;

    }

    public boolean readBoolean(String key){
        SharedPreferences sharedPreferences = getPreferences();
        if(sharedPreferences!=null){
            return sharedPreferences.getBoolean(key,false);
        }
        return false;
    }

    /**
     * An absent key and a null context both give 0.
     */
    public Long readLong(String key){
        Long defaultValue=0L;
        SharedPreferences sharedPreferences = getPreferences();
        if(sharedPreferences!=null){
            return sharedPreferences.getLong(key,defaultValue);
        }
        return defaultValue;
    }
}

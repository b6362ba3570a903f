/*
 * Maps a storage type string to a new DataStorage instance; each call builds a fresh object, an
 * unknown type returns null, and a null type throws NullPointerException from the string switch.
 */
package com.siemens.notifier.storage;

import android.content.Context;

public class DataStorageFactory {
    public static DataStorage createDataStorage(String dataStorageType, Context context) {
        switch (dataStorageType) {
            case "LOCAL_NOTIFIER_DATA_STORAGE":
                return new NotifierDataStorage(context);
            case "MINDSPHERE_DATA_STORAGE":
                return new MindSphereTokenStorage(context);
            case "MINDSPHERE_LOGIN_DATA_STORAGE":
                return new MindSphereLoginStorage(context);
            case "EDGE_DATA_STORAGE":
                return new EdgeDataStorage(context);
            case "LOCAL_LOGIN_DATA_STORAGE":
                return new LocalLoginDataStorage(context);

        }
        return null;
    }
}

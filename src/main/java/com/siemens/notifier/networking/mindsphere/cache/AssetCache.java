/*
 * Shared in-memory map of asset models keyed by string. The single instance is created eagerly
 * when the class loads. Callers read and change the map directly, through getAssets or the public
 * field.
 */
package com.siemens.notifier.networking.mindsphere.cache;

import com.siemens.notifier.networking.mindsphere.model.asset.AssetModel;

import java.util.HashMap;

public class AssetCache {
    private static AssetCache instance = new AssetCache();

    public HashMap<String, AssetModel> getAssets() {
        return assets;
    }

    public HashMap<String, AssetModel> assets;

    private AssetCache() {
        assets = new HashMap<>();
    }

    public static AssetCache getInstance() {
        // The field is set at class initialization, so this branch only runs if something later
        // sets it to null.
        if (instance == null) {
            instance = new AssetCache();
        }

        return instance;
    }
}

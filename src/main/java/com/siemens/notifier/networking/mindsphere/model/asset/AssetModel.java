/*
 * Gson model of an asset read from the JSON "name" and "parentId" keys. Each field stays null when
 * its key is missing, and there are no setters.
 */
package com.siemens.notifier.networking.mindsphere.model.asset;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AssetModel {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("parentId")
    private String parentId;

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }
}

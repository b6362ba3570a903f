/*
 * Holds one notification's message data together with local state such as status, read state,
 * received time and taker. The parser fills it through the long constructor and then the setters.
 * STATUS_ORDER and NEWEST_FIRST order lists by status or by recency. CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package com.siemens.notifier.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.ReadState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.networking.mindsphere.cache.AssetCache;
import com.siemens.notifier.networking.mindsphere.model.asset.AssetModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Parcelable model. writeToParcel and Notification(Parcel) must handle the same fields in the same
 * order. Status, read state, received time, taken-over-by and sequenceIndex are not written, so they
 * are absent after a parcel round trip.
 */
public class Notification implements Parcelable {

    public String notificationId;
    public long timestamp;
    public Severity severity;
    public List<NotificationEvent> events;
    private long acceptTime;
    public String sourceName;
    private String description;
    public long forwardedTime;
    private ConnectionType connectionType;
    private String notificationSource;
    public String configurationId;
    private String removedBy;
    private String assetPath;
    private NotificationStatus mStatus;
    /**
     * Read and written only by setSortIndex and getSortIndex, so NEWEST_FIRST ties use this value.
     */
    private int sequenceIndex;
    private ReadState readState;
    private long receivedTime;
    /**
     * Set from the constructor's sortcriteria and carried through the parcel; the sort-index
     * accessors do not touch it.
     */
    public int sortIndex;

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return notificationId;
    }

    public String getTakenOverBy() {

        return mTakenOverBy;
    }

    private ArrayList<Integer> notificationGroupId;
    private String mTakenOverBy;

    /**
     * Writes sequenceIndex, so getSortIndex returns this value even though the public sortIndex
     * field keeps its own.
     */
    public void setSortIndex(int sortIndex) {

        this.sequenceIndex = sortIndex;
    }

    public void setAcceptTime(long acceptTime) {
        this.acceptTime = acceptTime;
    }

    public void setStatus(NotificationStatus status) {
        this.mStatus = status;
    }

    public void setReadState(ReadState readState) {
        this.readState = readState;
    }

    public void setTakenOverBy(String mTakenOverBy) {
        this.mTakenOverBy = mTakenOverBy;
    }

    public int getSortIndex() {

        return sequenceIndex;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public NotificationStatus getStatus() {

        return mStatus;
    }

    public void setRemovedBy(String mRemovedBy) {
        this.removedBy = mRemovedBy;
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    public Notification(Parcel in) {
        notificationId = in.readString();
        // Severity and connection type travel as constant names, so the reader must rebuild them
        // with valueOf in the same position that writeToParcel used.
        severity = Severity.valueOf(in.readString());
        timestamp = in.readLong();
        // The thread's context class loader is used to recreate the NotificationEvent elements
        // that writeList stored.
        events = in.readArrayList(Thread.currentThread().getContextClassLoader());
        acceptTime = in.readLong();
        sortIndex = in.readInt();
        sourceName = in.readString();
        description = in.readString();
        forwardedTime = in.readLong();
        connectionType = ConnectionType.valueOf(in.readString());
        removedBy = in.readString();
        notificationSource = in.readString();
        configurationId = in.readString();
        assetPath = in.readString();
        notificationGroupId = in.readArrayList(Thread.currentThread().getContextClassLoader());
    }

    /**
     * forwardedTime is stored as is and sortcriteria as sortIndex. The asset path is
     * resolved once, here, from the current asset cache, so later cache changes do not alter it.
     */
    public Notification(String notificationId, long timestamp, Severity severity, List<NotificationEvent> events, long acceptTime, int sortcriteria, String sourceName, String description, long forwardedTime, ConnectionType connectionType, String notificationSource, String configurationId, String assetId, ArrayList<Integer> notificationGroupId) {
        this.notificationId = notificationId;
        this.timestamp = timestamp;
        this.severity = severity;
        this.events = events;
        this.acceptTime = acceptTime;
        this.sortIndex = sortcriteria;
        this.sourceName = sourceName;
        this.description = description;
        this.forwardedTime = forwardedTime;
        this.connectionType = connectionType;
        this.notificationSource = notificationSource;
        this.configurationId = configurationId;
        // The path is resolved once here from the current asset cache.
        this.assetPath = resolveAssetPath(assetId);
        this.notificationGroupId = notificationGroupId;
    }

    public long getAcceptTime() {
        return acceptTime;
    }

    // Walks up the cached asset parents to build a "/name/name" path; falls back to the id itself.
    public String resolveAssetPath(String assetId) {

        HashMap<String, AssetModel> mNotificationAssetList = AssetCache.getInstance().getAssets();
        String id = assetId;
        StringBuffer buffer = new StringBuffer();
        // The loop stops when an id is missing from the cache or a parent id is empty. Example:
        // asset a, named Pump, with parent b, named Plant, whose parent id is empty, gives
        // /Pump/Plant, listing the leaf first.
        while (mNotificationAssetList.containsKey(id)) {

            AssetModel assetNode = mNotificationAssetList.get(id);
            buffer.append("/");
            buffer.append(assetNode.getName());
            id = assetNode.getParentId();
            if (id.isEmpty()) {
                break;
            }
        }
        return buffer.length() != 0 ? buffer.toString() : assetId;
    }

    public long getReceivedTime() {
        return this.receivedTime;
    }

    public String getDescription() {
        return description;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getRemovedBy() {

        return this.removedBy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // severity and connectionType must be non-null here, because their names are written.
        dest.writeString(notificationId);
        dest.writeString(severity.name());
        dest.writeLong(timestamp);
        dest.writeList(events);
        dest.writeLong(acceptTime);
        dest.writeInt(sortIndex);
        dest.writeString(sourceName);
        dest.writeString(description);
        dest.writeLong(forwardedTime);
        dest.writeString(connectionType.name());
        dest.writeString(removedBy);
        dest.writeString(notificationSource);
        dest.writeString(configurationId);
        dest.writeString(assetPath);
        dest.writeList(notificationGroupId);

    }


    public static final Comparator<Notification> STATUS_ORDER = new Comparator<Notification>() {
        public int compare(Notification e1, Notification e2) {
            // Two equal statuses, null included, fall back to an ascending timestamp, so older
            // comes first. Other pairs follow the declaration order of NotificationStatus and need
            // both statuses to be set.
            if (e1.getStatus() == e2.getStatus()) {
                return Long.compare(e1.timestamp, e2.timestamp);
            }
            return e1.getStatus().compareTo(e2.getStatus());
        }
    };

    /**
     * Sorts by descending timestamp. Ties are broken by descending getSortIndex, which reads
     * sequenceIndex and not the sortIndex field.
     */
    public final static Comparator<Notification> NEWEST_FIRST = new Comparator<Notification>() {

        @Override
        public int compare(Notification lhs, Notification rhs) {

            // Example: lhs 100 and rhs 200 give 100, a positive value, so the 200 notification
            // sorts first.
            long compareValue = rhs.timestamp - lhs.timestamp;
            if (compareValue == 0) {
                compareValue = rhs.getSortIndex() - lhs.getSortIndex();
            }
            return Long.signum(compareValue);
        }
    };
}

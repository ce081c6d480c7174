/*
 * Models a presence record: plain status strings, a message and a list of ActiveCall entries, each
 * of which may hold one SipData. Only ActiveCall and SipData implement Parcelable, so a single
 * call can be put into a Parcel while the outer record cannot. ActiveCall writes its SipData as a
 * nested parcelable in the middle of its own string fields. Extension is a non-static inner class,
 * so every Extension belongs to an enclosing BasicPresenceInfo. All fields start null until a
 * setter assigns them, and the Gson @SerializedName annotation maps ActiveCall's from key.
 */
package com.ixlevan.android.model.parklocation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BasicPresenceInfo {
    private String presenceStatus;
    private String telephonyStatus;
    private String userStatus;
    private String dndStatus;
    private String message;
    /**
     * Stored and returned by reference, with no copy. It stays null until set, so callers must
     * check it before iterating.
     */
    private ArrayList<ActiveCall> activeCalls;

    public String getPresenceStatus() {
        return presenceStatus;
    }

    public void setPresenceStatus(String presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    public String getTelephonyStatus() {
        return telephonyStatus;
    }

    public void setTelephonyStatus(String telephonyStatus) {
        this.telephonyStatus = telephonyStatus;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getDndStatus() {
        return dndStatus;
    }

    public void setDndStatus(String dndStatus) {
        this.dndStatus = dndStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList<ActiveCall> getActiveCalls() {
        return activeCalls;
    }

    public void setActiveCalls(ArrayList<ActiveCall> activeCalls) {
        this.activeCalls = activeCalls;
    }

    /**
     * The parcel layout is fixed by writeToParcel and the Parcel constructor together. It runs id,
     * direction, from, to, telephonyStatus, the nested sipData, then six strings from sessionId
     * through partyId.
     */
    public static class ActiveCall implements Parcelable {
        private String id;
        private String direction;
        /**
         * Read and written through getFrom and setFrom; the server's key is "from".
         */
        @SerializedName("from")
        private String _from;
        private String to;
        private String telephonyStatus;
        private SipData sipData;
        private String sessionId;
        private String fromName;
        private String toName;
        private String telephonySessionId;
        private String onBehalfOf;
        private String partyId;

        public String getTelephonySessionId() {
            return telephonySessionId;
        }

        public void setTelephonySessionId(String telephonySessionId) {
            this.telephonySessionId = telephonySessionId;
        }

        public String getOnBehalfOf() {
            return onBehalfOf;
        }

        public void setOnBehalfOf(String onBehalfOf) {
            this.onBehalfOf = onBehalfOf;
        }

        public String getPartyId() {
            return partyId;
        }

        public void setPartyId(String partyId) {
            this.partyId = partyId;
        }

        /**
         * The Android framework uses this to rebuild calls from a Parcel. createFromParcel
         * delegates to the package-private Parcel constructor, and newArray returns an array of
         * the given size filled with nulls.
         */
        public static final Creator<ActiveCall> CREATOR = new Creator<ActiveCall>() {
            @Override
            public ActiveCall createFromParcel(Parcel in) {
                return new ActiveCall(in);
            }

            @Override
            public ActiveCall[] newArray(int size) {
                return new ActiveCall[size];
            }
        };

        /**
         * Returns the same static CREATOR object that the framework reads, so both access paths
         * share one instance.
         */
        public static Creator<ActiveCall> getCREATOR() {
            return CREATOR;
        }

        public String getFromName() {
            return fromName;
        }

        public void setFromName(String fromName) {
            this.fromName = fromName;
        }

        public String getToName() {
            return toName;
        }

        public void setToName(String toName) {
            this.toName = toName;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getFrom() {
            return _from;
        }

        public void setFrom(String from) {
            this._from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getTelephonyStatus() {
            return telephonyStatus;
        }

        public void setTelephonyStatus(String telephonyStatus) {
            this.telephonyStatus = telephonyStatus;
        }

        public SipData getSipData() {
            return sipData;
        }

        public void setSipData(SipData sipData) {
            this.sipData = sipData;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public int describeContents() {
            // 0 declares that no file descriptors are among the flattened contents.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(direction);
            dest.writeString(_from);
            dest.writeString(to);
            dest.writeString(telephonyStatus);
            // writeParcelable records the class name before the data, so a null sipData is written
            // as a null marker and read back as null.
            dest.writeParcelable(sipData, flags);
            dest.writeString(sessionId);
            dest.writeString(fromName);
            dest.writeString(toName);
            dest.writeString(telephonySessionId);
            dest.writeString(onBehalfOf);
            dest.writeString(partyId);
        }

        public ActiveCall() {

        }

        /**
         * Every read must match writeToParcel's order one for one. If a value is written without a
         * matching read, each later field picks up its neighbour's value instead of failing.
         */
        ActiveCall(Parcel in) {
            id = in.readString();
            direction = in.readString();
            _from = in.readString();
            to = in.readString();
            telephonyStatus = in.readString();
            // Passes SipData's class loader so that readParcelable can resolve the class name
            // stored in the parcel.
            sipData = in.readParcelable(SipData.class.getClassLoader());
            sessionId = in.readString();
            fromName = in.readString();
            toName = in.readString();
            telephonySessionId = in.readString();
            onBehalfOf = in.readString();
            partyId = in.readString();
        }

    }

    /**
     * Holds SIP dialog tags and URIs. It can be parcelled on its own or nested inside an
     * ActiveCall parcel.
     */
    public static class SipData implements Parcelable {
        private String fromTag;
        private String toTag;
        private String remoteUri;
        private String localUri;

        public String getLocalUri() {
            return localUri;
        }

        public void setLocalUri(String localUri) {
            this.localUri = localUri;
        }

        public String getToTag() {
            return toTag;
        }

        public void setToTag(String toTag) {
            this.toTag = toTag;
        }

        public String getFromTag() {
            return fromTag;
        }

        public void setFromTag(String fromTag) {
            this.fromTag = fromTag;
        }

        public String getRemoteUri() {
            return remoteUri;
        }

        public void setRemoteUri(String remoteUri) {
            this.remoteUri = remoteUri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SipData> CREATOR = new Creator<SipData>() {
            @Override
            public SipData createFromParcel(Parcel in) {
                return new SipData(in);
            }

            @Override
            public SipData[] newArray(int size) {
                return new SipData[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is toTag, fromTag, remoteUri, localUri, not the declaration order.
            // The Parcel constructor reads in this same order, so reordering only one side would
            // silently swap the two tags.
            dest.writeString(toTag);
            dest.writeString(fromTag);
            dest.writeString(remoteUri);
            dest.writeString(localUri);
        }

        public SipData() {

        }

        SipData(Parcel in) {
            toTag = in.readString();
            fromTag = in.readString();
            remoteUri = in.readString();
            localUri = in.readString();
        }
    }

    /**
     * Because this is a non-static inner class, outside code creates it with outerInstance.new
     * Extension(), and each one stays tied to that outer object. PresenceInfoForGetRequest keeps
     * one in its extension field.
     */
    public class Extension {
        private String uri;
        private String id;
        private String extensionNumber;

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getExtensionNumber() {
            return extensionNumber;
        }

        public void setExtensionNumber(String extensionNumber) {
            this.extensionNumber = extensionNumber;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}

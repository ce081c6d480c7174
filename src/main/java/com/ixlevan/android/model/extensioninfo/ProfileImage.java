/*
 * Carries a profile image's download address, etag, last-modified text and content type, and lets
 * Android pass it between components as a Parcelable. writeToParcel and CREATOR must stay in step:
 * they write and read the four strings in one fixed order.
 */
package com.ixlevan.android.model.extensioninfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extension's profile image: where to download it, and its version (etag).
 */
public class ProfileImage implements Parcelable {
    private String uri;
    private String etag;
    private String lastModified;
    private String contentType;

    public ProfileImage() {
    }

    public ProfileImage(String uri, String etag, String lastModified, String contentType) {
        this.uri = uri;
        this.etag = etag;
        this.lastModified = lastModified;
        this.contentType = contentType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is uri, etag, lastModified, contentType, the same order as the four-argument
        // constructor that createFromParcel feeds; a null string is written and read back as null.
        dest.writeString(uri);
        dest.writeString(etag);
        dest.writeString(lastModified);
        dest.writeString(contentType);
    }

    public static final Creator<ProfileImage> CREATOR = new Creator<ProfileImage>() {
        @Override
        public ProfileImage createFromParcel(Parcel in) {
            return new ProfileImage(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ProfileImage[] newArray(int size) {
            return new ProfileImage[size];
        }
    };
}

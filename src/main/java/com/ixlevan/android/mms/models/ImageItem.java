/*
 * Describes one image by id, name, path, capture time and size fields, builds a Uri from its path
 * or fallback path, and serializes itself through an Android Parcel. Two items are equal when
 * their paths match ignoring case.
 */
package com.ixlevan.android.mms.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lorsatec.android.logging.Logger3;

import java.io.File;

public class ImageItem implements Parcelable {

	public long id;
	public String path;
	public String fallbackPath; // used as path when path is empty
    public int width;
    public int height;
    public int rotation;
    public int orientation;

	public String name;
	public long time;
	public ImageItem(long id, String name, String path, String fallbackPath) {
		this.id = id;
		this.name = name;
		this.path = path;
		// A null or empty path is replaced by fallbackPath, so in that case path ends up equal to
		// fallbackPath.
		if (TextUtils.isEmpty(path)) {
			this.path = fallbackPath;
		}
		this.fallbackPath = fallbackPath;
	}

	/**
	 * Leaves fallbackPath null and the size and rotation fields at zero.
	 */
	public ImageItem(long id, String name, String path, long time) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.time = time;
	}

	public Uri getUri() {
		return toUri(path);
	}

	public Uri getFallbackUri() {
		return toUri(fallbackPath);
	}

    private static Uri toUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        // A path starting with the file separator, such as /photos/a.jpg, becomes a file Uri;
        // anything else, such as a content: string, is parsed as a Uri as written.
        if (path.charAt(0) == File.separatorChar) {
            return Uri.fromFile(new File(path));
        }

        return Uri.parse(path);
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        try {
            // An argument that is not an ImageItem makes this cast throw, and the catch falls back
            // to Object identity.
            ImageItem item = (ImageItem) o;
            result = path.equalsIgnoreCase(item.path);
        } catch (ClassCastException e) {
            Logger3.error("ImageItem", "equals: " + Log.getStackTraceString(e));
            result = super.equals(o);
        }
        return result;
    }

	@Override
	public String toString() {
		return "ImageItem{" +
				"name='" + name + '\'' +
				", path='" + path + '\'' +
				", time=" + time+
				'}';
	}

	public boolean fileExists() {
		// Treats path as a file-system path, so a content: Uri string yields false.
		return new File(path).exists();
	}

    // ----------------- Parcelable implementations -----------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor below.
		dest.writeLong(id);
		dest.writeString(path);
		dest.writeString(name);
        dest.writeLong(time);
		dest.writeString(fallbackPath);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
        dest.writeInt(orientation);
	}


	public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
		@Override
		public ImageItem createFromParcel(Parcel in) {
			return new ImageItem(in);
		}

		@Override
		public ImageItem[] newArray(int size) {
			return new ImageItem[size];
		}
	};

	protected ImageItem(Parcel in) {
		id = in.readLong();
		path = in.readString();
		name = in.readString();
		time = in.readLong();
		fallbackPath = in.readString();
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
        orientation = in.readInt();
	}
}

/*
 * Groups the images of one directory and indexes them by local calendar day, and carries that
 * state through an Android Parcel. addImage appends each image to the flat images list and to the
 * bucket for its day in imagesByDay, and records each new day in dayTimestamps in the order first
 * seen. writeToParcel and the Parcel constructor must handle fields in the same order, or
 * unparcelling assigns values to the wrong fields.
 */
package com.ixlevan.android.mms.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.logging.Logger3;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderItem implements Parcelable {

	private static final String tag = FolderItem.class.getSimpleName();
	public String coverImagePath;

    /**
     * Keys are local-midnight millisecond values built in addImage; each list holds that day's
     * images in the order they were added.
     */
    public Map<Long, List<ImageItem>> imagesByDay = new HashMap<Long, List<ImageItem>>();
	public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
	/**
	 * Keeps days in first-seen order, since the HashMap above has no defined iteration order.
	 */
	public ArrayList<Long> dayTimestamps = new ArrayList<Long>();

	public String name;
	public String path; // dir path
	private boolean hidden;

	public FolderItem(String name, String path, String coverImagePath) {
		this.name = name;
		this.path = path;
		this.coverImagePath = coverImagePath;
	}

	/**
	 * Add image to the folder
	 * @param image to add
	 */
	public void addImage(ImageItem image) {
        images.add(image);
        // image.time is read as seconds, converted to milliseconds and cut back to midnight in the
        // default time zone; for example, 90061 s in UTC (1 day, 1 h, 1 min, 1 s past the epoch)
        // becomes the key 86400000 ms.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(image.time * 1000);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long time = cal.getTimeInMillis();

        if (imagesByDay.containsKey(time)) {
            imagesByDay.get(time).add(image);
        } else {
            List<ImageItem> images = new ArrayList<ImageItem>();
            images.add(image);
            imagesByDay.put(time, images);
            dayTimestamps.add(time);
        }
	}

	/**
	 * @return a string with the images count
	 */
	public String getImageCountText() {
		String result = "";
		// String.format without a locale uses the device's default locale, so the digits follow
		// that locale.
		result = String.format("%d", images.size());
		return result;
	}

	@Override
	public String toString() {
		return "FolderItem{" +
				"coverImagePath='" + coverImagePath + '\'' +
				", name='" + name + '\'' +
				", path='" + path + '\'' +
				", numOfImages=" + images.size() +
				'}';
	}

	public ArrayList<ImageItem> getImages() {
		return images;
	}

	/**
	 * Out-of-range positions are logged and return null instead of throwing.
	 */
	public ImageItem getImageByIndex(int position) {
		if (position < 0 || position >= images.size()) {
			Logger3.error("ImageItem", "getImageByIndex error");
			return null;
		}

		return images.get(position);
	}

    public ArrayList<Long> getDayTimestamps() {
        return dayTimestamps;
    }

    /**
     * dateTime must be a key taken from dayTimestamps; for any other value the map lookup returns
     * null and the size() call throws.
     */
    public int countImagesOnDay(long dateTime) {
        return imagesByDay.get(dateTime).size();
    }

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	// ----------------- Parcelable implementations -----------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Writes the entry count first so the Parcel constructor knows how many key and list pairs
        // to read back.
        dest.writeInt(imagesByDay.size());
        for(Map.Entry<Long, List<ImageItem>> entry : imagesByDay.entrySet()) {
            dest.writeValue(entry.getKey());
            dest.writeTypedList(entry.getValue());
        }

        dest.writeString(name);
		dest.writeString(path);
		dest.writeString(coverImagePath);
		dest.writeTypedList(images);
        dest.writeList(dayTimestamps);
		dest.writeByte(hidden ? (byte) 1 : (byte) 0);
	}

	public static final Creator<FolderItem> CREATOR = new Creator<FolderItem>() {
		@Override
		public FolderItem createFromParcel(Parcel in) {
			return new FolderItem(in);
		}

		@Override
		public FolderItem[] newArray(int size) {
			return new FolderItem[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them.
	 */
	protected FolderItem(Parcel in) {
        final int size = in.readInt();
        imagesByDay = new HashMap<Long, List<ImageItem>>(size);
        for(int i = 0; i < size; ++i) {
            Long timestamp = (Long)in.readValue(Long.class.getClassLoader());
            ArrayList<ImageItem> images = in.createTypedArrayList(ImageItem.CREATOR);
            imagesByDay.put(timestamp, images);
        }

        name = in.readString();
		path = in.readString();
		coverImagePath = in.readString();
        images = in.createTypedArrayList(ImageItem.CREATOR);
        dayTimestamps = new ArrayList<Long>();
        in.readList(dayTimestamps, Long.class.getClassLoader());
		hidden = in.readByte() != 0;
	}
}

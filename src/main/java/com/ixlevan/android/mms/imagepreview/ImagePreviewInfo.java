/*
 * Holds the state of one image preview as a Parcelable: an animation flag, a position and count, x
 * and y integers, and a zoomed flag. Setters return this, so values chain after create().
 * writeToParcel and the Parcel constructor move the fields in the same order, with each boolean
 * stored as one byte.
 */
package com.ixlevan.android.mms.imagepreview;

import android.os.Parcel;
import android.os.Parcelable;

class ImagePreviewInfo implements Parcelable {

    private boolean animation;
    /**
     * Both start at -1 rather than 0, so an instance that was never given them reads back -1,
     * including after a round trip through a Parcel.
     */
    private int position = -1;
    private int count = -1;
    private int x;
    private int y;
    private boolean zoomed;

    public ImagePreviewInfo() {
    }

    /**
     * Reads fields in exactly the order and widths that writeToParcel writes them; changing one
     * side without the other shifts every later field.
     */
    protected ImagePreviewInfo(Parcel in) {
        animation = in.readByte() != 0;
        position = in.readInt();
        count = in.readInt();
        x = in.readInt();
        y = in.readInt();
        zoomed = in.readByte() != 0;
    }

    public static ImagePreviewInfo create() {
        return new ImagePreviewInfo();
    }

    public boolean getAnimation() {
        return animation;
    }

    public ImagePreviewInfo setAnimation(boolean animation) {
        this.animation = animation;
        return this;
    }

    public int getPosition() {
        return position;
    }

    public ImagePreviewInfo setPosition(int position) {
        this.position = position;
        return this;
    }

    public int getCount() {
        return count;
    }

    public ImagePreviewInfo setCount(int count) {
        this.count = count;
        return this;
    }

    public int getX() {
        return x;
    }

    public ImagePreviewInfo setX(int x) {
        this.x = x;
        return this;
    }

    public int getY() {
        return y;
    }

    public ImagePreviewInfo setY(int y) {
        this.y = y;
        return this;
    }

    public boolean isZoomed() {
        return zoomed;
    }

    public ImagePreviewInfo setZoomed(boolean zoomed) {
        this.zoomed = zoomed;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as a single byte, 1 or 0, which the != 0 test in the Parcel constructor
        // turns back into a boolean.
        dest.writeByte(animation ? (byte) 1 : (byte) 0);
        dest.writeInt(position);
        dest.writeInt(count);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeByte(zoomed ? (byte) 1 : (byte) 0);
    }

    /**
     * Static field that the Android Parcelable mechanism looks up to rebuild single instances and
     * arrays of this class.
     */
    public static final Creator<ImagePreviewInfo> CREATOR = new Creator<ImagePreviewInfo>() {
        @Override
        public ImagePreviewInfo createFromParcel(Parcel in) {
            return new ImagePreviewInfo(in);
        }

        @Override
        public ImagePreviewInfo[] newArray(int size) {
            return new ImagePreviewInfo[size];
        }
    };
}

/*
 * Value object pairing a profile image with a picture size and an image name, parcelable so it can
 * travel in Intent extras to the sync service. The parcel holds profileImage, then the picSize
 * ordinal, then imageName, and the private Parcel constructor reads them back in the same order.
 * equals compares all three fields and hashCode returns one constant, which keeps hashing
 * consistent with that equality.
 */
package com.ixlevan.android.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.ixlevan.android.model.extensioninfo.ProfileImage;

/**
 * Model for extension profile image information.
 */
public class ProfileImageInfo implements Parcelable {


    /**
     * profileImage holds the ProfileImage. The name string is imageName, which getImageName returns.
     */
    private ProfileImage profileImage;
    private RestRequestDownloadExtensionProfileImage.PicSize picSize;
    private String imageName;

    /**
     * A single constant value makes any two equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return 42;
    }

    public ProfileImageInfo(ProfileImage profileImage, RestRequestDownloadExtensionProfileImage.PicSize picSize, String imageName) {
        this.profileImage = profileImage;
        this.picSize = picSize;
        this.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }


    public ProfileImage getProfileImage() {
        return profileImage;
    }

    public RestRequestDownloadExtensionProfileImage.PicSize getPicSize() {
        return picSize;
    }

    /**
     * For a different object that is not a ProfileImageInfo, Object.equals compares identity and
     * so yields false.
     */
    @Override
    public boolean equals(Object o) {
        boolean b = false;
        if (o != this) {
            if (o instanceof ProfileImageInfo) {
                ProfileImageInfo that = (ProfileImageInfo) o;
                // All three fields must match. profileImage and imageName must be non-null on this
                // side. The sync queue's contains and remove depend on this equality.
                b = this.profileImage.equals(that.getProfileImage()) && this.imageName.equals(that.getImageName()) && this.picSize == that.getPicSize();
            } else {
                b = super.equals(o);
            }
            return b;
        } else {
            b = true;
        }

        return b;

    }

    /**
     * 标志对象的拆组类型
     */
    public int describeContents() {
        return 0;
    }

    /**
     * 通过writeToParcel将你的对象映射为Pacel对象，与构造方法差不多
     */
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order here must match the read order in the Parcel constructor; reordering either
        // side corrupts every field.
        parcel.writeParcelable(profileImage, flags);
        // Stored as the enum ordinal, so picSize must be non-null, and the enum's constant order
        // must not change between writing and reading.
        parcel.writeInt(picSize.ordinal());
        parcel.writeString(imageName);

    }

    /**
     * 实例化静态内部对象CREATOR实现接口Parcelable.Creator
     */
    public static final Parcelable.Creator<ProfileImageInfo> CREATOR = new Parcelable.Creator<ProfileImageInfo>() {
        // Used when the service reads the extra back with getParcelableExtra.
        public ProfileImageInfo createFromParcel(Parcel in) {
            return new ProfileImageInfo(in);
        }

        public ProfileImageInfo[] newArray(int size) {
            return new ProfileImageInfo[size];
        }
    };

    /**
     * 典型的Pracel的Constructor实现
     *
     * @param parcel
     */
    private ProfileImageInfo(Parcel parcel) {
        // The ProfileImage class loader is passed so the nested parcelable can be recreated.
        this.profileImage = parcel.readParcelable(ProfileImage.class.getClassLoader());
        this.picSize = RestRequestDownloadExtensionProfileImage.PicSize.values()[parcel.readInt()];
        this.imageName = parcel.readString();
    }


}

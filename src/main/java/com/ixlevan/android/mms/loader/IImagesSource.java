/*
 * Marker interface that adds nothing to Parcelable, for image sources that can be written to a
 * Parcel.
 */
package com.ixlevan.android.mms.loader;

import android.os.Parcelable;

public interface IImagesSource extends Parcelable {
}

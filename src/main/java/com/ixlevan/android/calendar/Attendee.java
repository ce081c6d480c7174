/*
 * Holds one event attendee's display name, email, response status and optional flag. Two attendees
 * are equal when all four fields match. The object crosses process boundaries through a Parcel,
 * whose field order is fixed by writeToParcel and read back in the same order by the private
 * constructor that CREATOR calls.
 */
package com.ixlevan.android.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Attendee implements Parcelable {

	public String displayName;
	public String email;
	public int responseStatus;
	public boolean isOptional;

	public Attendee() {
	}

	@Override
	public int hashCode() {
		// Every attendee gets the same hash, so equal attendees always hash alike whatever their
		// fields.
		return 42;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Attendee)) {
			return false;
		}

		if (o == this) {
			return true;
		}

		Attendee obj = (Attendee) o;
		// TextUtils.equals counts two null names or two null emails as a match, so attendees
		// lacking the same field can still be equal.
		return TextUtils.equals(displayName, obj.displayName) && responseStatus == obj.responseStatus
				&& isOptional == obj.isOptional && TextUtils.equals(email, obj.email);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here (name, status, optional, email) must match the read order in the
		// Parcel constructor, or fields are read into the wrong members.
		dest.writeString(displayName);
		dest.writeInt(responseStatus);
		// Parcel has no boolean write here, so the flag is stored as a byte; the reader treats any
		// nonzero byte as true.
		dest.writeByte(isOptional ? (byte) 1 : (byte) 0);
		dest.writeString(email);
	}

	private Attendee(Parcel source) {
		displayName = source.readString();
		responseStatus = source.readInt();
		isOptional = source.readByte() != 0;
		email = source.readString();
	}

	public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
		@Override
		public Attendee createFromParcel(Parcel source) {
			return new Attendee(source);
		}

		@Override
		public Attendee[] newArray(int size) {
			return new Attendee[size];
		}
	};
}

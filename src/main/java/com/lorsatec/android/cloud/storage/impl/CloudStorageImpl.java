/*
 * Base class for each cloud storage backend. It holds the backend's state, id and lock, and
 * derives support and link need from that state. It reaches the shared context, handler and
 * UI-thread check through the manager singleton. Subclasses supply activate, deactivate, dumpState
 * and getName, which the manager calls. The nested id writes only the storage type into a Parcel
 * and later resolves it to a live storage through the manager.
 */
package com.lorsatec.android.cloud.storage.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.Logger3;

public abstract class CloudStorageImpl implements CloudStorage {
	protected StorageState state = StorageState.DISABLED;

	protected CloudStorage.ID storageId;

	protected Object lock = new Object();

	private CloudStorageManager manager;

	public CloudStorageImpl(CloudStorageManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public boolean isSupported() {
		return state == StorageState.ACTIVE;
	}

	@Override
	public ID getId() {
		return storageId;
	}

	@Override
	public boolean isLinkRequired() {
		// True in every state except DISABLED; the manager drops any storage whose activate()
		// leaves this false.
		return state != StorageState.DISABLED;
	}

	@Override
	public CloudStorageResult activate(Activity hostActivity, int requestCode) {
		Logger3.error("[RC]CloudStorageImpl", "startAccountLink : not implemented");
		return CloudStorageResult.INTERNAL_ERROR;
	}

	public Context getContext() {
		// Null until the manager is activated, and null again after it is deactivated.
		return CloudStorageManager.getInstance().getContext();
	}

	public void checkUiThread() {
		CloudStorageManager.getInstance().checkUiThread();
	}

	public Handler getHandler() {
		return CloudStorageManager.getInstance().getHandler();
	}

	protected abstract void dumpState(StringBuffer sb);

	protected abstract void activate();

	protected abstract void deactivate();

	public abstract String getName();

	public static class CloudStorageID implements ID {
		private StorageType type;

		public CloudStorageID(StorageType type) {
			this.type = type;
		}

		public CloudStorageID(Parcel parcel) {
			super();
			// Reads back the ordinal written by writeToParcel, so both sides need the same
			// StorageType order; an ordinal out of range throws.
			this.type = StorageType.values()[parcel.readInt()];
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(type.ordinal());
		}

		@Override
		public CloudStorage getStorage() {
			CloudStorage res = null;
			// The manager throws IllegalStateException unless it is ACTIVE; that and any other
			// error is logged here and null is returned.
			try {
				res = CloudStorageManager.getInstance().getStorage(type);
			} catch (Throwable err) {
				Logger3.debugWithException("[RC]CloudStorageImpl", "ID.getStorage():error:" + err.toString(), err);
			}
			return res;
		}

		public static final Parcelable.Creator<CloudStorageID> CREATOR = new Parcelable.Creator<CloudStorageID>() {
			public CloudStorageID createFromParcel(Parcel in) {
				return new CloudStorageID(in);
			}

			@Override
			public CloudStorageID[] newArray(int size) {
				return newStorageIDArray(size);
			}

			public CloudStorageID[] newStorageIDArray(int size) {
				return new CloudStorageID[size];
			}
		};
	}
}

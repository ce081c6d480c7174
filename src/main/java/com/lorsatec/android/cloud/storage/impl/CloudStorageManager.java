/*
 * Process-wide registry that owns one CloudStorageImpl per StorageType and moves them through a
 * state machine. Construction leaves it DISABLED or INIT, activate passes through ACTIVATING to
 * ACTIVE or DISABLED, and deactivate ends in SHUTDOWN. Backend calls run outside the lock on
 * snapshots, while the map, state, context, handler and listener list share one lock. Listeners
 * are held weakly and pruned when found cleared. They are told of each activate, deactivate and
 * account change, and receive the API-level CloudStorageManager instance.
 */
package com.lorsatec.android.cloud.storage.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorage.StorageState;
import com.lorsatec.android.cloud.storage.CloudStorage.StorageType;
import com.lorsatec.android.cloud.storage.CloudStorageManager.ManagerListener;
import com.lorsatec.android.cloud.storage.box.BoxCloudStorage;
import com.lorsatec.android.cloud.storage.dropbox.DropboxCloudStorage;
import com.lorsatec.android.logging.Logger3;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CloudStorageManager {
	/**
	 * Built eagerly at class load, so the constructor below runs before any caller can reach the
	 * instance.
	 */
	private static CloudStorageManager instance = new CloudStorageManager();

	private HashMap<StorageType, CloudStorageImpl> storages = new HashMap<StorageType, CloudStorageImpl>();
	private Object lock = new Object();
	private StorageState state = StorageState.DISABLED;
	private Context context;
	private ArrayList<WeakReference<ManagerListener>> listeners = new ArrayList<WeakReference<ManagerListener>>();
	/**
	 * Scratch list reused under the lock by add, remove and snapshot to collect references before
	 * removing them in one call; it is cleared before and after each use.
	 */
	private ArrayList<WeakReference<ManagerListener>> deadListeners = new ArrayList<WeakReference<ManagerListener>>();
	private Handler handler;

	private CloudStorageManager() {
        // Above SDK level 20 the backend is created by reflection, so a class that fails to load
        // or construct is only logged and left out. Lower levels construct it directly, and any
        // failure propagates out of this constructor.
        if ( Build.VERSION.SDK_INT > 20) loadStorage(CloudStorage.StorageType.Box,"com.lorsatec.android.cloud.storage.box.BoxCloudStorage");
		else {
            BoxCloudStorage boxStorage = new BoxCloudStorage(this);
            storages.put(CloudStorage.StorageType.Box,boxStorage);
        }
        if ( Build.VERSION.SDK_INT > 20)loadStorage(CloudStorage.StorageType.Dropbox, "com.lorsatec.android.cloud.storage.dropbox.DropboxCloudStorage");
		else {
            DropboxCloudStorage dropboxStorage = new DropboxCloudStorage(this);
            storages.put(CloudStorage.StorageType.Dropbox,dropboxStorage);
        }
		// INIT is reached only when at least one backend was added; with none the manager stays
		// DISABLED and activate always throws.
		if (storages.isEmpty()) {
			Logger3.verbose("[RC]CloudStorageManager", state.name() + " state : no storages loaded");
		} else {
			state = StorageState.INIT;
			Logger3.verbose("[RC]CloudStorageManager", state.name() + " state : Number of loaded storages : "
					+ storages.size());
		}
	}

	public static CloudStorageManager getInstance() {
		return instance;
	}

	public List<CloudStorage> getStorages() {
		checkActive();
		return listStorages();
	}

	/**
	 * Throws IllegalStateException unless ACTIVE; returns null for a type that was never loaded or
	 * was removed during activate.
	 */
	public CloudStorage getStorage(StorageType type) {
		checkActive();
		CloudStorage res = null;
		synchronized (lock) {
			if (storages != null && !storages.isEmpty()) {
				res = storages.get(type);
			}
		}
		return res;
	}

	public Handler getHandler() {
		return handler;
	}

	public void activate(Context context) {
		Logger3.verbose("[RC]CloudStorageManager", "Activating...");

		if (context == null) {
			throw new IllegalArgumentException("Application context is null");
		}

		List<CloudStorageImpl> storages = null;
		synchronized (lock) {
			// Only INIT or SHUTDOWN may activate, so a call while ACTIVATING or ACTIVE throws, as
			// does any call after the manager became DISABLED.
			if (state != StorageState.INIT && state != StorageState.SHUTDOWN) {
				Logger3.debug("[RC]CloudStorageManager", "Activating... : state:" + state.name());
				throw new IllegalStateException("activate : Invalid state");
			}
			this.context = context;
			// Callbacks posted here run on the main thread, whichever thread called activate.
			handler = new Handler(Looper.getMainLooper());
			state = StorageState.ACTIVATING;
			storages = snapshotStorages();
		}

		ArrayList<CloudStorageImpl> removing = new ArrayList<CloudStorageImpl>();
		// Runs outside the lock on the snapshot; a backend that throws, or whose state is still
		// DISABLED afterwards, is queued for removal.
		for (CloudStorageImpl st : storages) {
			try {
				st.activate();
				if (!st.isLinkRequired()) {
					Logger3.error("[RC]CloudStorageManager", "activate:" + st.getName() + " is disabled, remove it");
					removing.add(st);
				}
			} catch (Throwable err) {
				Logger3.errorWithStack("[RC]CloudStorageManager", "activate:" + st.getName() + ":error:" + err.toString(), err);
				removing.add(st);
			}
		}

		synchronized (lock) {
			for (CloudStorageImpl ss : removing) {
				// Removal is permanent because the map is filled only in the constructor. Example:
				// Box and Dropbox are loaded and Box throws, so only Dropbox remains, the state
				// becomes ACTIVE, and a later reactivation sees only Dropbox.
				this.storages.remove(ss.getType());
			}
			if (this.storages.isEmpty()) {
				state = StorageState.DISABLED;
				Logger3.error("[RC]CloudStorageManager", "Disabled: no storages");
			} else {
				Logger3.verbose("[RC]CloudStorageManager", describe());
				state = StorageState.ACTIVE;
			}
		}
		// Listeners are told on either outcome, ACTIVE or DISABLED, and outside the lock.
		notifyListeners();
	}

	public void deactivate() {
		Logger3.info("[RC]CloudStorageManager", "Deactivating...");

		List<CloudStorageImpl> storages = null;
		synchronized (lock) {
			if (state != StorageState.ACTIVE) {
				throw new IllegalStateException("deactivate : Invalid state");
			}
			// Throws inside the lock when called off the main thread while a context is set,
			// leaving the state ACTIVE.
			checkUiThread();

			state = StorageState.SHUTDOWN;
			storages = snapshotStorages();
		}
		

		// An error from one backend is logged and does not stop the others from being deactivated.
		for (CloudStorageImpl st : storages) {
			try {
				st.deactivate();
			} catch (Throwable err) {
				Logger3.errorWithStack("[RC]CloudStorageManager", "deactivate:" + st.getName() + ":error:" + err.toString(), err);
			}
		}
		

		synchronized (lock) {
			state = StorageState.SHUTDOWN;
			// Clearing the context also makes isOnMainThread false and checkUiThread a no-op until
			// the next activate.
			handler = null;
			context = null;
		}
		notifyListeners();
	}

	public void removeListener(ManagerListener l) {
		if (l != null) {
			synchronized (lock) {
				if (!listeners.isEmpty()) {
					deadListeners.clear();
					for (WeakReference<ManagerListener> la : listeners) {
						ManagerListener nl = la.get();
						// Matches by identity, and also drops any cleared references found on the
						// way.
						if (nl == null || nl == l) {
							deadListeners.add(la);
						}
					}
					if (!deadListeners.isEmpty()) {
						listeners.removeAll(deadListeners);
					}
					deadListeners.clear();
				}
			}
		}
	}

	public void addListener(ManagerListener l) {
		if (l != null) {
			synchronized (lock) {
				if (listeners.isEmpty()) {
					listeners.add(new WeakReference<ManagerListener>(l));
				} else {
					boolean isAdd = true;
					deadListeners.clear();
					for (WeakReference<ManagerListener> la : listeners) {
						ManagerListener nl = la.get();
						if (nl == null) {
							deadListeners.add(la);
						} else {
							// Identity check, so the same object is registered only once; distinct
							// but equal objects are each added.
							if (nl == l) {
								isAdd = false;
							}
						}
					}
					if (!deadListeners.isEmpty()) {
						listeners.removeAll(deadListeners);
					}
					deadListeners.clear();
					if (isAdd) {
						listeners.add(new WeakReference<ManagerListener>(l));
					}
				}
			}
		}
	}

	public void notifyAccountChanged(CloudAccount oldAccount, CloudAccount newAccount) {
		if (oldAccount != null || newAccount != null) {
			List<ManagerListener> ll = snapshotListeners();
			if (ll != null && !ll.isEmpty()) {

				// Every listener gets the old account first, then the new one, as separate
				// onAccountChanged calls; a null side is skipped.
				if (oldAccount != null) {
					for (ManagerListener l : ll) {
						try {
							l.onAccountChanged(com.lorsatec.android.cloud.storage.CloudStorageManager.getInstance(), oldAccount);
						} catch (Throwable e) {
							// listener failures are ignored
						}
					}
				}

				if (newAccount != null) {
					for (ManagerListener l : ll) {
						try {
							l.onAccountChanged(com.lorsatec.android.cloud.storage.CloudStorageManager.getInstance(), newAccount);
						} catch (Throwable e) {
							// listener failures are ignored
						}
					}
				}
			}
		}
	}

	public void notifyListeners() {
		List<ManagerListener> ll = snapshotListeners();
		if (ll != null && !ll.isEmpty()) {
			for (ManagerListener l : ll) {
				// A throwing listener is ignored, so the rest still get onInitialized.
				try {
					l.onInitialized(com.lorsatec.android.cloud.storage.CloudStorageManager.getInstance());
				} catch (Throwable e) {
					// listener failures are ignored
				}
			}
		}
	}

	/**
	 * Copies the live listeners into strong references, so callbacks can run outside the lock; the
	 * weak list is pruned along the way.
	 */
	private List<ManagerListener> snapshotListeners() {
		ArrayList<ManagerListener> ls = new ArrayList<ManagerListener>();
		synchronized (lock) {
			if (!listeners.isEmpty()) {
				deadListeners.clear();
				for (WeakReference<ManagerListener> ll : listeners) {
					ManagerListener nl = ll.get();
					if (nl == null) {
						deadListeners.add(ll);
					} else {
						ls.add(nl);
					}
				}
				if (!deadListeners.isEmpty()) {
					listeners.removeAll(deadListeners);
				}
				deadListeners.clear();
			}
		}
		return ls;
	}

	public Context getContext() {
		return context;
	}

	public String describe() {
		StringBuffer sb = new StringBuffer();
		Collection<CloudStorageImpl> stor = null;
		sb.append("CloudStorageManager: state:");
		synchronized (lock) {
			sb.append(state.name());
			sb.append("; ");
			// Reentering the same lock through snapshotListeners is allowed by Java monitors, and
			// it prunes cleared listeners as a side effect. Example start of output:
			// "CloudStorageManager: state:ACTIVE; lnum:2;  storages:2", then one dumpState entry
			// per backend.
			int nl = snapshotListeners().size();
			if (nl > 0) {
				sb.append("lnum:").append(nl).append("; ");
			}
			if (storages != null && !storages.isEmpty()) {
				stor = storages.values();
			}
		}
		if (stor != null && stor.size() > 0) {
			sb.append(" storages:").append(stor.size()).append("\n");
			for (CloudStorageImpl s : stor) {
				try {
					s.dumpState(sb);
				} catch (Throwable err) {
					Logger3.verboseWithException("[RC]CloudStorageManager", "dump:" + s.getName() + ":error:" + err.toString(), err);
				}
			}
		} else {
			sb.append(" storages:no;");
		}

		return sb.toString();
	}

	public boolean isEnabled() {
		return state != StorageState.DISABLED;
	}

	public boolean isActive() {
		return state == StorageState.ACTIVE;
	}

	private void checkActive() throws IllegalStateException {
		synchronized (lock) {
			if (state != StorageState.ACTIVE) {
				throw new IllegalStateException("[RC]CloudStorageManager:state:" + state.name());
			}
		}
	}

	private void loadStorage(StorageType type, String className) {
		CloudStorageImpl impl = null;
		try {
			Class<? extends CloudStorageImpl> cl = Class.forName(className).asSubclass(CloudStorageImpl.class);
			Class<?>[] argTypes = { CloudStorageManager.class };
			Constructor<? extends CloudStorageImpl> constructor = cl.getConstructor(argTypes);
			Object[] args = { this };
			impl = constructor.newInstance(args);
		} catch (Throwable err) {
			Logger3.errorWithStack("[RC]CloudStorageManager", "Error loading " + className + ":" + err.toString(), err);
		}
		if (impl != null) {
			Logger3.verbose("[RC]CloudStorageManager", "Added storage:" + type.name());
			storages.put(type, impl);
		}
	}

	private List<CloudStorageImpl> snapshotStorages() {
		ArrayList<CloudStorageImpl> res = new ArrayList<CloudStorageImpl>();
		synchronized (lock) {
			if (!storages.isEmpty()) {
				res.addAll(storages.values());
			}
		}
		return res;
	}

	private List<CloudStorage> listStorages() {
		synchronized (lock) {
			ArrayList<CloudStorage> res = null;
			// Returns null, not an empty list, when no backends are registered.
			if (!storages.isEmpty()) {
				res = new ArrayList<CloudStorage>();
				res.addAll(storages.values());
			}
			return res;
		}
	}

	public void checkUiThread() {
		if (!isOnMainThread()) {
			IllegalStateException err = new IllegalStateException("Call shall be made from UI thread.");
			// Off the main thread it throws only when a context is set and the app targets SDK 8
			// or later; otherwise the call passes silently.
			if (context != null && context.getApplicationInfo().targetSdkVersion >= 8) {
				throw err;
			}
		}
	}

	public boolean isOnMainThread() {
		final Looper myLooper = Looper.myLooper();
		// Always false when there is no context, before activate or after deactivate, even on the
		// main thread.
		return myLooper != null && context != null && myLooper == context.getMainLooper();
	}
}

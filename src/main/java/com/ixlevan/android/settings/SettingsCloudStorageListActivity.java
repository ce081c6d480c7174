/*
 * Lists the cloud storages and their accounts from the CloudStorageManager singleton, rebuilding
 * the rows in refreshList on every resume and on manager callbacks that arrive while the screen is
 * resumed. For storages that need a link and are supported, tapping a row does one of three
 * things: it starts linking (request 0), opens the unlink screen (request 1), or, in file
 * selection mode, opens CloudStorageExplorerActivity (request 3). onActivityResult handles what
 * comes back, and a successful link in file selection mode goes straight to the explorer. The
 * explorer's result is forwarded to this screen's caller. Rows are sorted by AccountComparator,
 * which delegates to StorageItem.compareWith.
 */
package com.ixlevan.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.cloud.storage.ui.CloudStorageExplorerActivity;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SettingsCloudStorageListActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

	/**
	 * Used as the tag for every log call here, and applied to the list view in onCreate.
	 */
	private static final String DIALOG_TAG = "[RC]SettingsCloudStorageListActivity";

	/**
	 * Holds no state, so one shared instance serves every sort.
	 */
	private final static AccountComparator comparator = new AccountComparator();
	private ListView listView;
	private StorageAdapter adapter;
	/**
	 * Created lazily on the first successful refreshList, added to the manager once, and removed
	 * in onDestroy.
	 */
	private CloudStorageManager.ManagerListener storageListener;
	/**
	 * Fallback text for accounts with neither an email nor a user name. It is loaded in onCreate,
	 * before the first refresh can use it.
	 */
	private String noInfoLabel;
	private boolean resumed;

	// Mode selector
	private boolean fileSelectionMode;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra yields false, which is the plain settings mode.
		fileSelectionMode = getIntent().getBooleanExtra(
				"com.ixlevan.android.settings.SettingsCloudStorageListActivity.FILE_SELECTION_MODE_TAG", false);
		setContentView(R.layout.settings_cloud_storage_list_layout);
		noInfoLabel = getString(R.string.cloud_storage_account_label_if_info_not_available);

		listView = (ListView) findViewById(R.id.cloud_storage_settings_listview);
		AndroidVersion.applyLogTag(listView, DIALOG_TAG);

		HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
		header.setButtonsClickCallback(this);
		header.setTitleLayoutOnClickListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refreshList does nothing unless resumed is true. Listener callbacks that arrive while
		// paused are dropped, and the list is rebuilt here on the next resume.
		resumed = true;
		refreshList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The listener is only registered inside refreshList, so it stays null if the screen
		// closed before a successful refresh. The finally block clears the field even when removal
		// throws.
		if (storageListener != null) {
			try {
				CloudStorageManager.getInstance().removeListener(storageListener);
			} catch (Throwable t) {
				return;
			} finally {
				storageListener = null;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Both back paths report RESULT_OK. They differ only in the DismissMethod passed: hardware
		// back closes through super.onBackPressed, while the header back button calls finish
		// directly.
		setResult(RESULT_OK);
		registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
		super.onBackPressed();
	}

	@Override
	public void onBackButtonClick() {
		setResult(RESULT_OK);
		registerListener(GoBackTracker.DismissMethod.BACK);
		finish();
	}

	@Override
	public void onLeftButtonClick() {
	}

	@Override
	public void onExtraButtonClick() {
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onTitleClick() {
	}

	private void refreshList() {
		// Callbacks or taps that arrive while paused do nothing here; onResume rebuilds the list
		// instead.
		if (!resumed)
			return;

		ArrayList<StorageItem> config = new ArrayList<StorageItem>();
		CloudStorageManager manager = CloudStorageManager.getInstance();
		// Without a ready and connected manager there is nothing to show, so the screen closes
		// before a listener is ever registered.
		if (!(manager.isReady() && manager.isConnected())) {
			Logger3.debug(DIALOG_TAG, "onCreate : no storages -> finishing()");
			finish();
			return;
		}

		// The listener is registered only once; later refreshes reuse it. Its callbacks re-enter
		// refreshList, and the resumed guard throttles them.
		if (storageListener == null) {
			storageListener = new CloudStorageManager.ManagerListener() {
				@Override
				public void onInitialized(CloudStorageManager manager) {
					Logger3.debug(DIALOG_TAG, "onStateChange");
					refreshList();
				}

				@Override
				public void onAccountChanged(CloudStorageManager storage, CloudAccount account) {
					Logger3.debug(DIALOG_TAG, "onAccountStateChange");
					refreshList();
				}
			};

			manager.addListener(storageListener);
		}

		Logger3.debug(DIALOG_TAG, manager.getStorageName());
		// An enabled storage adds a row with no account. A disabled, unavailable storage adds that
		// row and skips its accounts. Every available storage adds one row per account. For
		// example, an enabled, available storage with two accounts gives three rows, while a
		// disabled but available one gives only its two account rows.
		for (CloudStorage appStorage : manager.listAccounts()) {
			if (appStorage.isEnabled()) {
				config.add(new StorageItem(appStorage, null, null));
			} else if (!appStorage.isAvailable()) {
				config.add(new StorageItem(appStorage, null, null));
				continue;
			}

			if (appStorage.isAvailable()) {
				for (CloudAccount acc : appStorage.getAccounts()) {
					config.add(new StorageItem(appStorage, acc, noInfoLabel));
				}
			}
		}

		// The first refresh creates and attaches the adapter. Later refreshes refill the same
		// adapter, so the ListView keeps its adapter, and the sort runs after all rows are added.
		if (adapter == null) {
			adapter = new StorageAdapter(this, R.layout.settings_cloud_storage_list_item, config);
			adapter.sort(comparator);
			listView.setAdapter(adapter);
		} else {
			adapter.clear();
			for (StorageItem ss : config) {
				adapter.add(ss);
			}

			adapter.sort(comparator);
		}
	}

	/**
	 * Tries the email, then the user name, then emptyLabel. A null account also gives emptyLabel.
	 * For example, an empty email with user name "bob" returns "bob".
	 */
	private static String accountLabel(CloudAccount account, String emptyLabel) {
		String ret = emptyLabel;
		if (account != null) {
			ret = account.getEmail();
			if (TextUtils.isEmpty(ret)) {
				ret = account.getUserName();
			}

			if (!TextUtils.isEmpty(ret)) {
				return ret;
			}
		}

		return emptyLabel;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 is the link started by storage.activate, 1 the unlink screen, 2 needs
		// no handling, and 3 the file explorer.
		if (requestCode == 0) {
			// account link
			if (resultCode == Activity.RESULT_OK) {
				// These two values only feed the debug log at the end of this branch.
				String name = "Unknown";
				String account = "null";
				if (data != null) {
					CloudStorageResult result = data.getParcelableExtra(
							"com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");
					CloudAccount.ID id = data.getParcelableExtra(
							"com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");
					if (result != null)
						name = result.name();

					if (id != null) {
						account = "exist";

						// In file selection mode, a newly linked account opens the explorer at
						// once. A null or unlinked account logs an error and returns before the
						// debug log below.
						if (fileSelectionMode) {
							CloudAccount acc = id.getAccount();
							if (acc == null) {
								Logger3.error(DIALOG_TAG,
										"onActivityResult : Linked : extracted account is null");
								return;
							} else if (!acc.isLinked()) {
								Logger3.error(DIALOG_TAG,
										"onActivityResult : Linked : extracted account not linked.");
								return;
							} else {
								if (SharedState.debugEnabled)
									Logger3.verbose(DIALOG_TAG,
											"File selection from account\"" + accountLabel(acc, noInfoLabel) + "\"");
								try {
									Intent intent = new Intent(SettingsCloudStorageListActivity.this,
											CloudStorageExplorerActivity.class);
									intent.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG",
											acc.getAccountId());
									// The explorer's answer arrives under request 3, which hands
									// it to this screen's caller.
									startActivityForResult(intent, 3);
								} catch (Throwable t) {
									Logger3.errorWithStack(DIALOG_TAG,
											"onActivityResult : Linked : Start file selection : error : " + t.toString(), t);
								}

								return;
							}
						}
					}
				}

				if (SharedState.debugEnabled)
					Logger3.verbose(DIALOG_TAG, "onActivityResult(Linked) : result:" + name + "; account:" + account);

			} else {
				Logger3.verbose(DIALOG_TAG, "onActivityResult(Unlinked) : canceled ");
			}

		} else if (requestCode == 1) {
			// account unlink
			if (resultCode == Activity.RESULT_OK) {
				String name = "Unknown";
				if (data != null) {
					CloudStorageResult result = data.getParcelableExtra(
							"com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");
					if (result != null)
						name = result.name();
				}

				Logger3.verbose(DIALOG_TAG, "onActivityResult(Unlink) : " + name);

			} else {
				Logger3.verbose(DIALOG_TAG, "onActivityResult(Unlink) : canceled ");
			}

		} else if (requestCode == 2) {
			// nothing to do

		} else if (requestCode == 3) {
			// file selection: pass the result on to the caller
			setResult(resultCode, data);
			// Finishing right after setResult lets the caller that opened this screen in file
			// selection mode receive the explorer's outcome.
			finish();

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Built once per inflated row and kept in the row view's tag. The item field is rebound on
	 * every getView, so a click always sees the row's current item.
	 */
	private static class ViewHolder {
		TextView titleView;
		TextView labelView;
		ImageView logoView;
		StorageItem item;
	}

	/**
	 * If either item is null, returns 0 and leaves that pair unordered.
	 */
	private static class AccountComparator implements Comparator<StorageItem> {
		@Override
		public int compare(StorageItem item1, StorageItem item2) {
			return compareItems(item1, item2);
		}

		public int compareItems(StorageItem item1, StorageItem item2) {
			if (item1 != null && item2 != null) {
				return item1.compareWith(item2);
			} else {
				// can't sort
				return 0;
			}
		}
	}

	/**
	 * A row in the list. A null account marks a storage-level row. The label is the fallback
	 * passed to accountLabel when comparing.
	 */
	private class StorageItem implements Comparable<StorageItem> {
		CloudStorage storage;
		CloudAccount account;
		String label;
		boolean linked;

		@Override
		public int compareTo(StorageItem item) {
			return compareWith(item);
		}

		StorageItem(CloudStorage storage, CloudAccount account, String label) {
			super();
			this.storage = storage;
			this.account = account;
			this.label = label;
		}

		/**
		 * Ordering: if other is linked, this item goes first. Rows of different storage types are
		 * ordered by state, higher first: this state 1 against other state 3 gives 3 - 1 = 2, so
		 * this goes after. Within one type, a row with no account goes first. Account rows are
		 * ordered by their labels, and both labels fall back to this item's label.
		 */
		public int compareWith(StorageItem other) {
			if (other != null && other.linked)
				return -1;

			if (storage.getType() != other.storage.getType()) {
				// Please note reverse order
				return other.storage.getState() - storage.getState();
			} else {
				if (account == null) {
					return other.account == null ? 0 : -1;
				}

				if (other.account == null) {
					return 1;
				} else {
					String thisAccount = accountLabel(account, label);
					String thatAccount = accountLabel(other.account, label);
					if (!TextUtils.equals(thisAccount, thatAccount)) {
						return thisAccount.compareTo(thatAccount);
					}
				}
			}

			return 0;
		}
	}

	private class StorageAdapter extends ArrayAdapter<StorageItem> implements View.OnClickListener {

		private Activity activity;

		/**
		 * The resource id goes to ArrayAdapter, but getView inflates its own row layout.
		 */
		StorageAdapter(Activity activity, int textViewResourceId, List<StorageItem> objects) {
			super(activity, textViewResourceId, objects);
			this.activity = activity;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			// Only a freshly inflated view gets a new holder and the click hookup; recycled views
			// reuse the holder from their tag.
			if (rowView == null) {
				rowView = activity.getLayoutInflater().inflate(R.layout.settings_cloud_storage_list_item, null);

				ViewHolder holder = new ViewHolder();
				holder.titleView = (TextView) rowView.findViewById(R.id.settings_cloud_storage_item_title);
				holder.labelView = (TextView) rowView.findViewById(R.id.settings_cloud_storage_item_label);
				holder.logoView = (ImageView) rowView.findViewById(R.id.settings_cloud_storage_item_logo);
				rowView.setTag(holder);
				g.a(rowView, this);
			}
			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.item = getItem(position);

			if (holder.item.linked) {
				holder.logoView.setVisibility(View.INVISIBLE);
				holder.labelView.setVisibility(View.VISIBLE);
				holder.labelView.setText("Test");
				holder.titleView.setText("Fax a Document");

			} else {
				holder.titleView.setText(holder.item.storage.getTitleResId());

				int logoResId = holder.item.storage.getIconResId();
				// A zero resource id means the storage has no logo. INVISIBLE, unlike GONE, keeps
				// the logo's space so titles stay aligned.
				if (logoResId != 0) {
					holder.logoView.setVisibility(View.VISIBLE);
					holder.logoView.setImageResource(logoResId);
				} else {
					holder.logoView.setVisibility(View.INVISIBLE);
				}

				// A storage with no link requirement shows "Disabled". A storage row without an
				// account hides its label entirely. An account row shows its email, user name or
				// fallback.
				if (!holder.item.storage.isLinkRequired()) {
					holder.labelView.setVisibility(View.VISIBLE);
					holder.labelView.setText("Disabled");
				} else if (holder.item.account == null) {
					holder.labelView.setVisibility(View.GONE);
				} else {
					holder.labelView.setVisibility(View.VISIBLE);
					holder.labelView.setText(accountLabel(holder.item.account, noInfoLabel));
				}
			}

			return rowView;
		}

		@Override
		public void onClick(View v) {
			try {
				ViewHolder holder = (ViewHolder) v.getTag();
				if (holder.item.storage.isLinkRequired() && holder.item.storage.isSupported()) {
					// Stays true for storage rows and for unlinked accounts, so both start
					// linking. The unlink path clears it even when launching fails, so a failed
					// unlink never falls through to a link attempt.
					boolean linkNeeded = true;
					if (holder.item.account != null) {
						if (!holder.item.account.isLinked()) {
							if (SharedState.debugEnabled) {
								Logger3.warn(DIALOG_TAG, "Account for " + holder.item.storage.getType().name()
										+ " has been unlinked");
							}
						} else if (fileSelectionMode) {
							if (SharedState.debugEnabled)
								Logger3.verbose(DIALOG_TAG, "File selection "
										+ holder.item.storage.getType().name() + " account \""
										+ accountLabel(holder.item.account, noInfoLabel) + "\"");
							try {
								Intent intent = new Intent(activity, CloudStorageExplorerActivity.class);
								intent.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG",
										holder.item.account.getAccountId());
								// Returns without refreshing; the result comes back as request 3.
								startActivityForResult(intent, 3);
							} catch (Throwable t) {
								Logger3.errorWithStack(DIALOG_TAG,
										"Start file selection : error : " + t.toString(), t);
							}

							return;
						} else {
							if (SharedState.debugEnabled) {
								Logger3.verbose(DIALOG_TAG, "Unlink " + holder.item.storage.getType().name()
										+ " account\"" + accountLabel(holder.item.account, noInfoLabel) + "\"");
							}

							try {
								Intent intent = new Intent(activity,
										SettingsCloudStorageUnlinkAccountActivity.class);
								intent.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG",
										holder.item.account.getAccountId());
								startActivityForResult(intent, 1);
								linkNeeded = false;
							} catch (Throwable t) {
								Logger3.errorWithStack(DIALOG_TAG,
										"Start Unlink Activity : error : " + t.toString(), t);
								linkNeeded = false;
							}
						}
					}

					if (linkNeeded) {
						Logger3.debug(DIALOG_TAG, "Start link for " + holder.item.storage.getType().name());

						// The link outcome arrives in onActivityResult as request 0. IN_PROGRESS
						// means the link flow has started; any other result is logged as a failure
						// and the list is then refreshed.
						CloudStorageResult result = holder.item.storage.activate(activity, 0);
						if (result == CloudStorageResult.IN_PROGRESS) {
							return;
						}

						Logger3.error(DIALOG_TAG, "startAccountLink failed for "
								+ holder.item.storage.getType().name() + "; result:" + result.name());
					}
				}

				refreshList();
			} catch (Throwable t) {
				Logger3.errorWithStack(DIALOG_TAG, "onClick:error:" + t.toString(), t);
			}
		}
	}
}

/*
 * Lets the user browse the folders of a linked cloud storage account and pick one file, then
 * returns that choice, or a cancel or error result, to the caller. The launch intent's account is
 * checked and bound first, and the root listing is requested on the first resume. Each folder is a
 * CloudFileNode whose own listener sends listing results to onTreeResult, so results reach the
 * right node even after the user moves on. Folders that are not on screen keep their listings only
 * through soft references, and a size-bounded first-in, first-out queue of CacheHolder entries
 * keeps a limited set of them reachable. A State field decides whether an error shows a warning
 * dialog, is ignored, or ends the activity, and every exit goes through finishWith, which sets the
 * result intent once.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.faxout.FaxFileTypes;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.ui.WarningDialogFragment;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Header clicks arrive through HeaderButtons: back goes up a folder and the right button
 * refreshes. Warning dialog buttons arrive through WarningDialogListener and either relink the
 * account or finish.
 */
public class CloudStorageExplorerActivity extends SwipeBackFragmentActivity implements WarningDialogFragment.WarningDialogListener, HeaderViewBase.HeaderButtons {


	private static final String TAG = "[RC]CloudStorageExplorerActivity";

	// rough memory budget for cached folder listings
	private static final int MAX_CACHE_SIZE = 524288;

	private ListView listView = null;

	/**
	 * Starts true so that the first showContent call from initViews shows the spinner rather than
	 * the empty view.
	 */
	private boolean loading = true;

	/**
	 * Index of the first visible row and that row's top offset in pixels. The scroll listener
	 * records them when scrolling stops, and showContent applies them with setSelectionFromTop.
	 */
	private int scrollPosition = 0;

	private int scrollOffset = 0;

	private HeaderViewBase headerView = null;

	private View emptyView = null, loadingView = null;

	private TextView pathView = null;

    private WarningDialogFragment warningDialog = null;

	private CloudStorage.ID storageId = null;

	private CloudAccount.ID accountId = null;

	private CloudAccount account = null;

	private CloudStorage storage = null;

	private CloudStorageResult lastResult = CloudStorageResult.OK;

	private State state = State.Normal;

	/**
	 * Keys are the path text shown in pathView, or "/" for the root. Values are "position,offset"
	 * strings, e.g. "12,-40", which restoreScrollPosition splits at the comma.
	 */
	private HashMap<String, String> pathScrollPositions = new HashMap<String, String>();

	private static final CloudFilesItemComparator fileComparator = new CloudFilesItemComparator();

	private CloudStorageManager.ManagerListener accountListener = null;

	/**
	 * The folder shown on screen. rootNode stays null until onResume first requests the root
	 * listing, or until a relink builds a fresh root.
	 */
	private CloudFileNode currentNode = null;
	private CloudFileNode rootNode = null;

	/**
	 * Size limit in bytes, computed in onCreate. Files larger than this are still listed but are
	 * flagged sizeExceeded.
	 */
	private long maxFileSize = 0;

	private Handler uiHandler = null;

	private String rootLabel = "";
    private String pathSeparator = "";

	/**
	 * Holds strong references to listings so that the soft references kept in off-screen nodes are
	 * not cleared. The oldest entry sits at the head and is evicted first.
	 */
	private LinkedList<CacheHolder> cache = new LinkedList<CacheHolder>();


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Any failed check calls onError and returns early. While state is Normal, onError switches to
	 * Error and shows a dialog, so onResume then skips the root request. The listener is
	 * registered before the account is resolved, and onDestroy removes it whatever happened after
	 * that.
	 */
	private void bindAccount() {
		Intent intent = getIntent();
		CloudAccount.ID newAccountId = intent.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");
		if(newAccountId == null) {
			Logger3.error(TAG, "onCreate : invalid account id.");
			onError(CloudStorageResult.INTERNAL_ERROR);
			return;
		}

		accountId = newAccountId;

		CloudStorageManager storageManager = CloudStorageManager.getInstance();
		if (!storageManager.isReady()
				|| !storageManager.isConnected()) {

			Logger3.error(TAG, "onCreate : no storages");
			onError(CloudStorageResult.INVALID_STATE_ERROR);
			return;
		}

		// Registered only once per activity instance; onDestroy unregisters it and sets the field
		// back to null.
		if (accountListener == null) {
			accountListener = new CloudStorageManager.ManagerListener() {

				@Override
				public void onAccountChanged(CloudStorageManager manager, CloudAccount updatedAccount) {
					if (isFinishing()) {
						return;
					}

					// Compares by reference, so only the exact account object bound here can
					// trigger the unlinked error.
					if (account != null && updatedAccount == account) {
						if(!account.isLinked()) {
							Logger3.warn(TAG, "onAccountStateChange : unlinked");
							onError(CloudStorageResult.NOT_LINKED);
						}
					}
				}

				@Override
				public void onInitialized(CloudStorageManager manager) {
					if (isFinishing()) {
						return;
					}

					if (!manager.isConnected()) {
						onError(CloudStorageResult.INVALID_STATE_ERROR);
					}
				}
			};

			storageManager.addListener(accountListener);
		}

		account = newAccountId.getAccount();

		if (account == null) {
			Logger3.error(TAG, "onCreate : invalid account.");
			onError(CloudStorageResult.INVALID_STATE_ERROR);
			return;
		}

		storage = account.getStorage();

		if (storage == null) {
			Logger3.error(TAG, "onCreate : invalid storage.");
			onError(CloudStorageResult.INVALID_STATE_ERROR);
			return;
		}

		// The storage title is taken from getTitleResId(), the same value used for the
		// unauthorized and unavailable-service dialogs.
		headerView.setText(storage.getTitleResId());
		headerView.setTitleLayoutOnClickListener(null);
		setTitle(storage.getTitleResId());

		// Set before the supported and linked checks, so the result intent built by finishWith
		// carries the storage id even when those checks fail.
		storageId = storage.getId();

		if(!storage.isSupported()) {
			Logger3.error(TAG, "onCreate : invalid storage state.");
			onError(CloudStorageResult.INVALID_STATE_ERROR);
			return;
		}

		if (!account.isLinked()) {
			Logger3.error(TAG, "onCreate : invalid account state.");
			onError(CloudStorageResult.NOT_LINKED);
			return;
		}
	}

	/**
	 * Handles three groups of request codes. Code 0 is the link flow started by storage.activate
	 * from the unauthorized dialog. Code 1 is the file loading activity. Codes 2 and 3 are acted
	 * on only while state is AuthRecovering. Any other code goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful link to a linked account, whose storage requires linking and is
		// supported, rebinds and returns early. Every other outcome, including a non-OK resultCode
		// or missing data, falls through to finish with lastResult.
		if(requestCode == 0) {

			if (resultCode == RESULT_OK) {
				try {
					if (data != null) {
						CloudStorageResult result = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");
						CloudAccount.ID resultAccountId = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");
						if (result != null) {

							if (result == CloudStorageResult.OK) {

								if (resultAccountId != null) {
									CloudAccount acc = resultAccountId.getAccount();
									if (acc != null) {

										if (!acc.isLinked()) {
											Logger3.error(TAG, "onActivityResult : Linked : extracted account not linked.");
											result = CloudStorageResult.NOT_LINKED;
										} else {
											// bind new account and storage
											CloudStorage st = acc.getStorage();
											if (st != null && st.isLinkRequired() && st.isSupported()) {
												accountId = resultAccountId;
												account = acc;
												storage = st;
												lastResult = CloudStorageResult.OK;

												storageId = storage.getId();

												state = State.Normal;
												headerView.setText(storage.getTitleResId());

												// A new root node replaces the old tree. Callbacks
												// from earlier requests then target nodes that are
												// not current, and onTreeResult leaves the screen
												// alone for them.
												currentNode = new CloudFileNode();
												currentNode.isRoot = true;
												currentNode.activity = this;
												rootNode = currentNode;

												// Drops the strong references held for the old
												// tree's listings.
												cache.clear();

												requestRootTree();

												return;
											} else {
												Logger3.error(TAG, "onActivityResult : Linked : invalid storage state.");
												result = CloudStorageResult.INVALID_STATE_ERROR;
											}
										}
									} else {
										Logger3.error(TAG, "onActivityResult : Linked : extracted account is null");
										result = CloudStorageResult.INTERNAL_ERROR;
									}
								} else {
									Logger3.error(TAG, "onActivityResult : account identifier is null.");
									result = CloudStorageResult.INTERNAL_ERROR;
								}
							} else {
								Logger3.warn(TAG, "onActivityResult : " + result.name());
							}

							// Records the failure, or the non-OK result the link flow returned, so
							// the finishWith call below reports it.
							lastResult = result;

						} else {
							Logger3.error(TAG, "onActivityResult : result is null.");
						}
					} else {
						Logger3.error(TAG, "onActivityResult : data is null.");
					}
				} catch(Throwable t) {
					Logger3.error(TAG, "onActivityResult : error : " + t.toString(), t);
				}
			}

			// Reached on every path except a successful rebind. For example, RESULT_CANCELED from
			// the link screen finishes with whatever lastResult already held.
			state = State.Finishing;
			finishWith(RESULT_OK, lastResult, null, null);

		} else if(requestCode == 1) {

			// Ignored while an error dialog is showing, during recovery, or when no data came
			// back.
			if (!isFinishing() && state == State.Normal && data != null) {

				CloudStorageResult result = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");
				CloudFile.ID fileId = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG");
				String file = data.getStringExtra("com.lorsatec.android.cloud.storage.CloudFile.LOCAL_FILE_PATH_INTENT_EXTRA_TAG");

				if (result == CloudStorageResult.OK) {
					Logger3.info(TAG, "onActivityResult : success : file : " + file);
					finishWithFile(result, fileId, file);
				} else if(result == CloudStorageResult.FINISH_BY_USER) {
					Logger3.info(TAG, "onActivityResult : FINISH_BY_USER ");
					finishByUser();
				} else if(result == CloudStorageResult.CANCELED) {
					Logger3.info(TAG, "onActivityResult : canceled");
					// A cancel from the loading screen becomes an error only when there is no
					// network or airplane mode is on; otherwise the user stays in the listing.
					if(NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE
							|| NetworkUtils.isAirplaneModeOn(this)) {
						onError(getNetworkErrorResult());
					}
				} else if(result == CloudStorageResult.NETWORK_NOT_AVAILABLE
						|| result == CloudStorageResult.NETWORK_CONNECTION_ERROR
						|| result == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
					Logger3.info(TAG, "onActivityResult : network error");
					onError(getNetworkErrorResult());
				} else {
					onError(result);
				}
			}
        } else if(requestCode == 2
				|| requestCode == 3) {

            Logger3.warn(TAG, "onActivityResult : REQUEST_AUTH_VIA_***");

            // Results for codes 2 and 3 are dropped in every other state.
            if(state == State.AuthRecovering) {

                if (resultCode == RESULT_OK) {

                    Logger3.info(TAG, "onActivityResult : REQUEST_AUTH_VIA_***: OK");

                    try {

                        state = State.Normal;
                        headerView.setText(storage.getTitleResId());

                        currentNode = new CloudFileNode();
                        currentNode.isRoot = true;
                        currentNode.activity = this;
                        rootNode = currentNode;

                        cache.clear();

                        requestRootTree();

                        return;

                    } catch(Throwable t) {

                        Logger3.error(TAG, "onActivityResult : REQUEST_AUTH_VIA_*** : error : " + t.toString(), t);

                        state = State.Finishing;
                        finishWith(RESULT_OK, CloudStorageResult.INTERNAL_ERROR, null, null);

                    }

                } else {
                    Logger3.warn(TAG, "onActivityResult : REQUEST_AUTH_VIA_***: " + resultCode);
                }

                // Reached when resultCode is not OK. When the catch above has already called
                // finishWith, isFinishing makes this call do nothing.
                finishWith(RESULT_OK, CloudStorageResult.SERVICE_UNAVAILABLE, null, null);

            }
        }

        else {
            super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Airplane mode is checked first. With airplane mode on and network type NONE, the result is
	 * AIRPLANE_ON, not NETWORK_NOT_AVAILABLE.
	 */
	private CloudStorageResult getNetworkErrorResult() {
		return NetworkUtils.isAirplaneModeOn(this)
			? CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON: NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE
				? CloudStorageResult.NETWORK_NOT_AVAILABLE : CloudStorageResult.NETWORK_CONNECTION_ERROR;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        showInternalErrorIfNeeded();

		// Default result in case the activity is left without an explicit finish. storageId and
		// accountId are still null here, so those extras are null in this first intent.
		setResultIntent(RESULT_CANCELED, CloudStorageResult.CANCELED, null, null);
		// The long literals keep the multiplication in long arithmetic; for example, a resource
		// value of 10 gives 10485760 bytes.
		maxFileSize = getResources().getInteger(R.integer.cloud_storage_max_file_size_supported_in_mb) * 1024L * 1024L;

		uiHandler = new Handler();

        rootLabel = getString(R.string.cloud_storage_explorer_root_path_label);
        pathSeparator = getString(R.string.cloud_storage_explorer_path_separator);



        // The root node is created here, but its listing is requested only from onResume, which
        // also assigns rootNode.
        currentNode = new CloudFileNode();
		currentNode.isRoot = true;
		currentNode.activity = this;

		// initViews must run before bindAccount, which writes the title into headerView.
		initViews();
		bindAccount();


	}

	/**
	 * Acts as refresh. If loading and no request is running, it refetches. If not loading and a
	 * request is still running, it only switches to the spinner. If not loading and idle, it
	 * refetches. In every case showContent redraws with a null adapter.
	 */
	@Override
	public void onRightButtonClick() {
		if (!isFinishing()) {

			boolean refresh = false;

			if(loading) {

				// With no node there is nothing to request, so the spinner flag is cleared.
				if(currentNode == null) {
					loading = false;
				} else {
					if ((currentNode.treeRequest == null || !currentNode.treeRequest.isRunning())) {
						refresh = true;
					}
				}

			} else {

				if(currentNode != null) {

					if ((currentNode.treeRequest != null && currentNode.treeRequest.isRunning())) {
						loading = true;
					} else {
						refresh = true;
					}


				}

			}

			if (refresh) {

				loading = true;

				try {

					Logger3.debug(TAG, "refreshing..");

					// A refreshed folder opens at the top. Its saved position is removed so that
					// showContent's restore does not bring it back.
					scrollPosition = 0;
					scrollOffset = 0;
					forgetScrollPosition();
					// For the root, file is null until the first result sets it, which matches the
					// null that requestRootTree passes.
					currentNode.treeRequest = account.getTree(currentNode.file, currentNode.callback);

				} catch(Throwable t) {
					Logger3.error(TAG, "on refresh failed : error : " + t.toString(), t);
				}
			}

			showContent(null);
		}
	}

	@Override
	public void onTitleClick() {
	}

	@Override
	public void onRightSecondButtonClick() {
	}

	@Override
	public void onLeftSecondButtonClick() {
	}

	/**
	 * At the root this finishes with a cancel result. Otherwise it forgets the saved scroll for
	 * the current path and moves to the parent node.
	 */
	@Override
	public void onBackButtonClick() {

		if(!isFinishing()) {

			if (currentNode == null || currentNode == rootNode || currentNode.isRoot) {
				finishCanceled();
			} else {

				try {
					forgetScrollPosition();
					turnToFolder(currentNode.parent);
				} catch(Throwable t) {
					Logger3.error(TAG, "onClick back : error : " + t.toString(), t);
				}
			}
		}
	}

	/**
	 * Uses the same key rule as onClick and restoreScrollPosition: "/" while pathView is hidden at
	 * the root, otherwise the visible path text.
	 */
	private void forgetScrollPosition() {
		if (pathView.getVisibility() == View.GONE) {
			pathScrollPositions.remove("/");
		} else {
			pathScrollPositions.remove(pathView.getText().toString());
		}
	}

	private void initViews() {

		setContentView(R.layout.cloud_storage_explorer_layout);

		headerView = (HeaderViewBase)findViewById(R.id.cloud_storage_explorer_header);
		headerView.setButtonsClickCallback(this);
        headerView.setRightEnabledAndInvalidateTitle(true);

		listView = (ListView)findViewById(R.id.cloud_storage_explorer_listview);

		emptyView = findViewById(R.id.cloud_storage_explorer_empty_content);
		loadingView = findViewById(R.id.cloud_storage_explorer_loading);
		pathView = (TextView)findViewById(R.id.cloud_storage_explorer_path);

		showContent(null);

		// Records the position only when scrolling stops, so the saved values are the resting
		// position that onClick stores per path.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPosition = listView.getFirstVisiblePosition();
					View v = listView.getChildAt(0);
					scrollOffset = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

	}

	/**
	 * The first resume in Normal state schedules the root request 300 ms later; an earlier
	 * bindAccount failure has already moved the state to Error. On later resumes it only rebinds
	 * the rows of a non-empty list.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (state == State.Normal && rootNode == null) {

			rootNode = currentNode;

			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestRootTree();
				}
			}, 300);

		} else {

			if (listView != null && listView.getAdapter() != null && !listView.getAdapter().isEmpty()) {
				((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
			}

		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean ret = false;
        // The ACTION_DOWN of back is consumed and routed to onBackButtonClick; every other key
        // event goes to the superclass.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackButtonClick();
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Asks for the root listing with a null folder. The result arrives through currentNode's
     * callback at onTreeResult.
     */
    private void requestRootTree() {

		if (isFinishing()) {
			return;
		}

		try {

			// The listener belongs to the node, so the result stays tied to the root even if the
			// user has navigated away when it arrives.
			currentNode.treeRequest = account.getTree(null, currentNode.callback);
			loading = true;
			showContent(null);

		} catch (Throwable t) {
			Logger3.error(TAG, "Root tree request failed : error : " + t.toString(), t);
			onError(CloudStorageResult.INTERNAL_ERROR);
			return;
		}
	}

	/**
	 * Turns a listing into child nodes marked with support, icon and size flags, then stores them
	 * on the node. The current node gets a strong list; any other node gets only a soft reference.
	 * The old listing is replaced in the cache, and the UI is updated only for the current node.
	 */
	private void onTreeResult(CloudFileNode node, CloudAccount acc, CloudStorageResult result, CloudFile parent, List<CloudFile> fileList) {
		Logger3.debug(TAG, "onGetTree : result " + result.name());

		// Cleared first so that turnToFolder and refresh see no running request, even when the
		// activity is finishing.
		node.treeRequest = null;

		if (isFinishing()) {
			return;
		}

		if (result == CloudStorageResult.OK) {

			// This is also where the root node first gets its file.
			node.file = parent;

            if(fileList != null) {

                List<CloudFileNode> tree = new ArrayList<CloudFileNode>();
                StringBuffer sb = new StringBuffer("Tree:\n");

                for (CloudFile f : fileList) {

                    CloudFileNode fn = new CloudFileNode();
                    fn.parent = node;
                    fn.file = f;
                    fn.activity = this;

                    if (!f.isFolder()) {
                        String ext = f.getExtension();

                        sb.append("  file:\"").append(f.getName()).append("\" ext:\"").append(ext).append("\"");

                        fn.callback = null;

                        // A null extension is checked as the empty string.
                        String extDefined = (ext == null ? "" : ext);
                        sb.append("\" extDef:\"").append(extDefined).append("\"");

                        // Defaults to true, so an exception from the type check leaves the file
                        // selectable.
                        fn.supported = true;
                        try {
                            fn.supported = FaxOutUtils.isSupportedFileType(extDefined);
                        } catch (Throwable t) {
                            Logger3.error(TAG, "onGetTree : p1 : " + t.toString());
                        }

                        if (fn.supported) {
                            try {
                                // If the lookup throws, for example because no icon is mapped for
                                // the kind, iconRes stays 0.
                                fn.iconRes = FaxFileTypes.iconResources.get(FaxOutUtils.getFileKind(extDefined));
                            } catch (Throwable t) {
                                Logger3.error(TAG, "onGetTree : p2 : " + t.toString());
                            }
                        } else {
                            fn.iconRes = R.drawable.icon_fax_file_unsupported;
                            sb.append(" unsupported;");
                        }

                        // For example, with a 10485760-byte limit a 12000000-byte file is flagged.
                        // It shows in the unsupported colour, and tapping it opens the size
                        // dialog.
                        if (f.getSize() > maxFileSize) {
                            fn.sizeExceeded = true;
                            sb.append(" fileSizeExceed(").append(f.getSize()).append(", ").append(maxFileSize).append(")");
                        }

                        sb.append("\n");
                    } else {
                        sb.append("  folder:\"").append(f.getName()).append("\"\n");
                    }

                    tree.add(fn);
                }

                Logger3.debug(TAG, sb.toString());

                // The previous listing can be held strongly or only softly; its cache entry is
                // removed below before the new one is added.
                List<CloudFileNode> previousOldTree = node.children;
                if(previousOldTree == null && node.cachedChildren != null) {
                    previousOldTree = node.cachedChildren.get();
                }

                // Only the node on screen keeps a strong list. A node in the background keeps a
                // soft reference, which the cache entry added below keeps alive until that entry
                // is evicted.
                if(node == currentNode) {

                    node.children = tree;
                    node.cachedChildren = null;

                } else {

                    node.children = null;
                    node.cachedChildren = new SoftReference<List<CloudFileNode>>(tree);
                }

                removeFromCache(previousOldTree);
                putToCache(tree);

            }

            // A result for a node that is not current leaves the UI unchanged, and a failure for
            // such a node is dropped without any dialog.
            if(node == currentNode) {

                if (loading) {
                    loading = false;
                }

                showContent(buildAdapter(node));
            }

		} else {

			if (node == currentNode) {
				onError(result);
				return;
			}
		}
	}

	/**
	 * Updates the path bar, restores the saved scroll for the path, then shows exactly one of the
	 * spinner, the empty view or the list. When not loading, a null or empty adapter means the
	 * empty view.
	 */
	private void showContent(CloudFilesListAdapter adapter) {

		if(currentNode != null) {

			if(currentNode.isRoot) {
				pathView.setVisibility(View.GONE);
                headerView.setRightEnabledAndInvalidateTitle(false);
                headerView.setRightEnabledAndInvalidateTitle(true);
			} else {
				pathView.setVisibility(View.VISIBLE);
				pathView.setText(buildPathTitle());
			}

		}

		// Runs before the adapter is set, so setSelectionFromTop below uses the restored values.
		restoreScrollPosition(pathView.getText().toString());

		if (loading) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
            headerView.setRightEnabledAndInvalidateTitle(false);
		} else {

			loadingView.setVisibility(View.GONE);
            headerView.setRightEnabledAndInvalidateTitle(true);

			if (adapter == null || adapter.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {

				listView.setAdapter(adapter);
				// Bounds check against the new list. For example, a saved position of 12 in a
				// refreshed folder of 5 items leaves the list at its default position.
				if (scrollPosition >= 0 && scrollPosition < listView.getAdapter().getCount()) {
					listView.setSelectionFromTop(scrollPosition, scrollOffset);
				}
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Walks from currentNode up to the root, putting each name and a separator at the front of the
     * text. With rootLabel "Root", separator "/" and folders Docs then Work, the result is
     * "Root/Docs/Work".
     */
    private String buildPathTitle() {

        String path = rootLabel;

        try {

            StringBuffer sb = new StringBuffer("");

            CloudFileNode parent = currentNode;
            while(parent != null && !parent.isRoot) {

                if(parent.file != null) {
                    sb.insert(0, parent.file.getName());
                } else {
                    // A node whose file has not arrived yet shows as "...".
                    sb.insert(0, "...");
                }
                sb.insert(0, pathSeparator);

                parent = parent.parent;
            }

            sb.insert(0, rootLabel);

            path = sb.toString();

        } catch(Throwable t) {
            // On an exception the method returns rootLabel alone.
            Logger3.error(TAG, "");
        }

        return path;
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters the listener so the manager no longer calls back into this finished
		// activity.
		if (accountListener != null) {
			try {
				CloudStorageManager.getInstance().removeListener(accountListener);
			} catch (Throwable t) {
			} finally {
				accountListener = null;
			}
		}

		if(uiHandler != null) {
			try {
				// Drops the delayed root request if it has not run yet.
				uiHandler.removeCallbacksAndMessages(null);
			} catch(Throwable t) {
				Logger3.error(TAG, "UIMessageHandler removeCallbacksAndMessages", t);
			}

			uiHandler = null;
		}

		account = null;
		storage = null;
		currentNode = null;
		rootNode = null;

		cache.clear();

        pathScrollPositions.clear();
	}

	/**
	 * Matches entries by reference (==), not by equals. While finishing it clears the whole cache
	 * instead.
	 */
	private void removeFromCache(List<CloudFileNode> tree) {
		if(tree == null) {
			return;
		}
		try {
			if (!isFinishing()) {

				CacheHolder holder = null;
				for (CacheHolder h : cache) {
					if (h != null && h.nodes != null && h.nodes == tree) {
						holder = h;
						break;
					}
				}

				if (holder != null) {
					cache.remove(holder);
					Logger3.debug(TAG, "removeFromCache : removed holder with size " + holder.size + "; cache size : " + getCachedSize());
				}
			} else {
				cache.clear();
			}
		} catch(Throwable t) {
			Logger3.error(TAG, "removeFromCache : error : " + t.toString(), t);
		}
	}

	/**
	 * Estimates a listing's cost as 256 plus, for each node, 192, 32 more if a callback is set,
	 * 128 more if a file is set, and 2 for each name character. Files have their callback set to
	 * null in onTreeResult. For example, two 5-character folders and one 8-character file give 256
	 * + 2×362 + 336 = 1316.
	 */
	private void putToCache(List<CloudFileNode> tree) {

		if(tree == null) {
			return;
		}
		try {
			if (!isFinishing()) {

				// The reference check prevents duplicate entries. A list that is already cached
				// keeps its old size and its place in the queue.
				boolean already = false;
				for (CacheHolder h : cache) {
					if (h != null && h.nodes != null && h.nodes == tree) {
						already = true;
						break;
					}
				}

				if (!already) {

					CacheHolder holder = new CacheHolder();
					holder.nodes = tree;
					holder.size = 256;

					// rough memory estimate of the listing
					for (CloudFileNode n : tree) {

						holder.size += 192;

						if (n.callback != null) {
							holder.size += 32;
						}

						if(n.file != null) {

							holder.size += 128;

							String name = n.file.getName();
							if(!TextUtils.isEmpty(name)) {
								holder.size += (name.length() * 2);
							}

						}
					}

					if (cache.isEmpty()) {
						Logger3.debug(TAG, "putToCache : cache empty : put holder with size " + holder.size);
						cache.add(holder);
						return;
					}

					int allSize = getCachedSize();
					// Evicts the oldest entries until the new one fits. For example, with 524000
					// already held and a new entry of 1316, heads are removed until at most 522972
					// remain. An entry larger than the whole budget empties the cache and is then
					// added alone.
					while (holder.size + allSize > MAX_CACHE_SIZE) {

						// An evicted listing can still be reached only through a node's soft
						// reference, so a later visit may find it cleared and fetch it again.
						CacheHolder head = cache.poll();
						if (head == null) {
							Logger3.debug(TAG, "putToCache : cache made empty : put holder with size " + holder.size);
							cache.add(holder);
							return;
						}

						allSize -= head.size;

						Logger3.debug(TAG, "putToCache : removed head with size " + head.size);
					}

					Logger3.debug(TAG, "putToCache : add holder with size " + holder.size + "; cache size:" + (allSize + holder.size));
					cache.add(holder);

				}
			} else {
				cache.clear();
			}
		} catch(Throwable t) {
			Logger3.error(TAG, "putToCache : error : " + t.toString(), t);
		}
	}

	/**
	 * Sums the size of every non-null entry; an empty cache gives 0.
	 */
	private int getCachedSize() {

		int size = 0;

		try {

			if(!cache.isEmpty()) {

				for (CacheHolder h : cache) {

					if(h != null) {
						size += h.size;
					}
				}

				Logger3.debug(TAG, "getCachedSize : " + size);
			}

		} catch(Throwable t) {
			Logger3.error(TAG, "getCachedSize : error : " + t.toString(), t);
		}

		return size;
	}

    /**
     * Type codes passed to the warning dialogs and returned as the type argument to the dialog
     * callbacks. The file dialogs use 5 and 6, and the unauthorized dialog without a storage name
     * uses 3.
     */
    static private final int
    WARNING_TYPE_UNKNOWN = 4,
    WARNING_TYPE_UNAUTHORIZED = 2,
    WARNING_TYPE_UNAVAILABLE_NETWORK = 0,
    WARNING_TYPE_UNAVAILABLE_AIRPLANE = 1
    ;

    /**
     * Maps the result to a dialog type. NETWORK_CONNECTION_ERROR rechecks the live network state
     * and stays UNKNOWN when neither no-network nor airplane mode is found. Every result not
     * listed falls to the generic service-unavailable dialog, which uses the storage title when a
     * storage is bound.
     */
    private void showErrorDialog(CloudStorageResult result) {

		int warningType = WARNING_TYPE_UNKNOWN;
		switch (result) {
			case NOT_LINKED:
			case UNAUTHORIZED:
                warningType = WARNING_TYPE_UNAUTHORIZED;
                break;

			case NETWORK_CONNECTION_ERROR:
				CloudStorageResult error = CloudStorageManager.checkNetworkState(this);
				if(error == CloudStorageResult.NETWORK_NOT_AVAILABLE) {
                    warningType = WARNING_TYPE_UNAVAILABLE_NETWORK;
                } else if(error == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                    warningType = WARNING_TYPE_UNAVAILABLE_AIRPLANE;
                }
                break;

			case NETWORK_NOT_AVAILABLE:
                warningType = WARNING_TYPE_UNAVAILABLE_NETWORK;
                break;

			case NETWORK_NOT_AVAILABLE_AIRPLANE_ON:
                warningType = WARNING_TYPE_UNAVAILABLE_AIRPLANE;
				break;
		}

        WarningDialogFragment dialog = null;

        switch(warningType) {

            case WARNING_TYPE_UNAVAILABLE_NETWORK:

                dialog = CloudStorageWarningDialogs.showUnavailableNetworkDialog(
                        this, WARNING_TYPE_UNAVAILABLE_NETWORK, null);

                break;

            case WARNING_TYPE_UNAVAILABLE_AIRPLANE:

                dialog = CloudStorageWarningDialogs.showUnavailableAirplaneDialog(
                        this, WARNING_TYPE_UNAVAILABLE_AIRPLANE, null);

                break;

            case WARNING_TYPE_UNAUTHORIZED:

                if(storage == null) {
                    dialog = CloudStorageWarningDialogs.showUnauthorizedNoNameDialog(
                            this, 3, null);
                } else {
                    dialog = CloudStorageWarningDialogs.showUnauthorizedDialog(
                            this, WARNING_TYPE_UNAUTHORIZED, storage.getTitleResId(), null);
                }

                 break;

            default:

                if(storage == null) {
                    dialog = CloudStorageWarningDialogs.showUnavailableServiceNoNameDialog(
                            this, WARNING_TYPE_UNKNOWN, null);
                } else {
                    dialog = CloudStorageWarningDialogs.showUnavailableServiceDialog(
                            this, WARNING_TYPE_UNKNOWN, storage.getTitleResId(), null);
                }

                break;
        }

        // Not cancelable, so the dialog can only be closed through its buttons, which relink or
        // finish.
        dialog.setCancelable(false);
        warningDialog = dialog;

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "warning");
        // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState, for
        // example when a listing error arrives while the activity is stopped.
        ft.commitAllowingStateLoss();

	}

	/**
	 * The first error while Normal records lastResult, moves to Error and shows a dialog. Further
	 * errors are ignored during Error or Recovering.
	 */
	private void onError(CloudStorageResult result) {

		if (isFinishing()) {
			return;
		}

		if (state == State.Normal) {

			Logger3.debug(TAG, "onError : " + result.name() + " : turn to dialog state.");

			lastResult = result;

			state = State.Error;

			try {

				showErrorDialog(lastResult);

			} catch (Throwable t) {

				Logger3.error(TAG, "onError : " + t.toString(), t);
				finishWith(RESULT_OK, CloudStorageResult.INTERNAL_ERROR, null, null);

			}

		} else if (state == State.Error) {
			Logger3.debug(TAG, "onError : " + result.name() + " : ignoring as in dialog state.");
		} else if (state == State.Recovering) {
			Logger3.debug(TAG, "onError : " + result.name() + " : ignoring as in recovering state.");
		} else {
			// In AuthRecovering or Finishing, the activity finishes directly with the given
			// result.
			finishWith(RESULT_OK, result, null, null);
		}
	}

	private void finishWithFile(CloudStorageResult result, CloudFile.ID file, String localFile) {
		finishWith(RESULT_OK, result, file, localFile);
	}

	private void finishCanceled() {
		finishWith(RESULT_CANCELED, CloudStorageResult.CANCELED, null, null);

	}

	private void finishByUser() {
		finishWith(RESULT_OK, CloudStorageResult.FINISH_BY_USER, null, null);
	}

	/**
	 * Returns early once the activity is finishing, so only the first caller's result intent is
	 * kept.
	 */
	private void finishWith(int code, CloudStorageResult result, CloudFile.ID file, String localFile) {

		if (isFinishing()) {
			return;
		}

		setResultIntent(code, result, file, localFile);
		finish();
	}

	/**
	 * Every result carries the error-dialog-shown flag set to true, along with the current storage
	 * and account ids. The file id and local path are added only when given.
	 */
	private void setResultIntent(int code, CloudStorageResult result, CloudFile.ID file, String localFile) {

		Intent intent = new Intent();
		intent.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) result);
		intent.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.ERROR_DIALOG_WAS_SHOWN_INTENT_EXTRA_TAG", true);
		intent.putExtra("com.lorsatec.android.cloud.storage.CloudStorage.INTENT_EXTRA_TAG", storageId);
		intent.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", accountId);

		if (file != null) {
			intent.putExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG", file);
		}

		if (localFile != null) {
			intent.putExtra("com.lorsatec.android.cloud.storage.CloudFile.LOCAL_FILE_PATH_INTENT_EXTRA_TAG", localFile);
		}

		setResult(code, intent);
	}

	/**
	 * When leaving a folder, its strong list is demoted to a soft reference and registered in the
	 * cache. The target then shows its kept listing, waits for a request already running, or
	 * starts a new one. Null, or the folder already shown, changes nothing.
	 */
	private void turnToFolder(CloudFileNode node) {

		try {

			if (node == null || currentNode == node) {
				return;
			}

            String currentName = (currentNode.file != null ? currentNode.file.getName() : "Unknown");
            String newName = (node.file != null ? node.file.getName() : "Unknown");

            Logger3.debug(TAG, "turnToFolder : " + currentName + " -> " + newName);

			if (currentNode != null) {
				if (currentNode.children != null) {
					Logger3.debug(TAG, "turnToFolder : store previous content of " + currentName);
					currentNode.cachedChildren = new SoftReference<List<CloudFileNode>>(currentNode.children);
					putToCache(currentNode.children);
				} else {
					currentNode.cachedChildren = null;
				}
				currentNode.children = null;
			}

			currentNode = node;

			// When a request for the target is already running, its result will fill the screen,
			// since the target is now current.
			if (currentNode.treeRequest != null && currentNode.treeRequest.isRunning()) {

				Logger3.debug(TAG, "turnToFolder : operation is in progress of " + newName);
				loading = true;

			} else {

				currentNode.treeRequest = null;

				// The soft reference may have been cleared; in that case the listing is fetched
				// again.
				if(currentNode.children == null && currentNode.cachedChildren != null) {
					currentNode.children = currentNode.cachedChildren.get();
				}

				if (currentNode.children == null) {
					Logger3.debug(TAG, "turnToFolder : no content in " + newName);
					currentNode.cachedChildren = null;
					loading = true;
				} else {
					loading = false;
				}

				if (loading) {

					try {

						Logger3.debug(TAG, "turnToFolder : getting content for " + newName);

						currentNode.treeRequest = account.getTree(node.file, currentNode.callback);

					} catch (Throwable t) {
						Logger3.error(TAG, "Root tree request failed : error : " + t.toString(), t);
					}

				}
			}

			// While loading, the adapter built from null children is empty, but showContent shows
			// the spinner instead of the empty view.
			showContent(buildAdapter(currentNode));
		} catch(Throwable t) {
			Logger3.error(TAG, "turnToFolder : error : " + t.toString(), t);
		}
	}

	/**
	 * Wraps each child in a view item and sorts folders before files by name. With TalkBack on, it
	 * moves accessibility focus to the header's back button after a delay.
	 */
	private CloudFilesListAdapter buildAdapter(CloudFileNode node) {

		List<CloudFileViewItem> viewList = new ArrayList<CloudFileViewItem>();

        if(!node.isRoot) {
        }

		List<CloudFileNode> children = node.children;
		if (children != null) {

			for (CloudFileNode n : children) {
				viewList.add(new CloudFileViewItem(n));
			}
		}

		CloudFilesListAdapter adapter = new CloudFilesListAdapter(this, R.layout.cloud_storage_explorer_list_item, viewList);
		adapter.sort(fileComparator);

		// The button is hidden from accessibility right away, then made important and focused 600
		// ms later, once the new list is in place.
		if(DeviceUtils.isTalkBackEnabled()) {
			headerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isDestroyed() && headerView != null) {
						View v = headerView.findViewById(R.id.btnTopLeftImage);
						v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
						v.requestFocus();
						v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				}
			}, 600);
			headerView.findViewById(R.id.btnTopLeftImage).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		return adapter;
	}

	/**
	 * Leaves the current values untouched when nothing is saved for the path; callers zero them
	 * before navigating. For example, "12,-40" gives position 12 and offset -40.
	 */
	private void restoreScrollPosition(String path) {
		if (currentNode.isRoot) {
			path = "/";
		}
		String pos = pathScrollPositions.get(path);
		if (pos != null && pos.contains(",")) {
			int ind = pos.indexOf(",");
			scrollPosition = Integer.parseInt(pos.substring(0, ind));
			scrollOffset = Integer.parseInt(pos.substring(ind + 1, pos.length()));
		}
	}

	/**
	 * Types 5 and 6 come from the file dialogs and keep the user in the listing. The unauthorized
	 * type starts relinking through storage.activate with request code 0, and an IN_PROGRESS
	 * result waits for onActivityResult. While state is Recovering, further errors are ignored.
	 * Every other type finishes with lastResult.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, int type, Object privateData) {

		switch(type) {

			case 5:
			case 6:
			   break;
			case WARNING_TYPE_UNAUTHORIZED:
				Logger3.debug(TAG, "onDialogPositiveClick : Relink");

				state = State.Recovering;

				CloudStorageResult result = CloudStorageResult.INTERNAL_ERROR;

				if (storage != null) {

					Logger3.debug(TAG, "Start link for " + storage.getType().name());

					result = storage.activate(this, 0);

					if (result == CloudStorageResult.IN_PROGRESS) {
						return;
					}

					Logger3.error(TAG, "startAccountLink failed for " + storage.getType().name() + "; result:" + result.name());
				}

				// Reached when no storage is bound or activate returned anything other than
				// IN_PROGRESS; that returned result becomes the activity's result.
				state = State.Finishing;
				finishWith(RESULT_OK, result, null, null);
				break;

			default:

				Logger3.debug(TAG, "onDialogPositiveClick");

				state = State.Finishing;
				finishWith(RESULT_OK, lastResult, null, null);
				break;
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog, int type, Object privateData) {
		Logger3.debug(TAG, "onDialogNegativeClick");

		// A dialog's negative button always ends the activity with the error already recorded.
		state = State.Finishing;
		finishWith(RESULT_OK, lastResult, null, null);
	}

	/**
	 * One cache entry: a listing, compared by reference, and the size estimate putToCache gave it.
	 */
	private class CacheHolder {
		int size;
		List<CloudFileNode> nodes;
	}

	/**
	 * Used by ArrayAdapter.sort. Two items count as equal when either one is null.
	 */
	private static class CloudFilesItemComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {

			return compareItems((CloudFileViewItem) object1, (CloudFileViewItem) object2);

		}

		public int compareItems(CloudFileViewItem f1, CloudFileViewItem f2) {

			if (f1 == null || f2 == null) {
				return 0;
			}

			return f1.compareWith(f2);
		}
	}

	/**
	 * One list row. isUp marks a row for the parent folder, which sorts first and is drawn with
	 * the up icon and its label.
	 */
	private class CloudFileViewItem implements Comparable {

		CloudFileNode node;

		String label;

		boolean isUp;

		CloudFileViewItem(CloudFileNode node) {
			this.node = node;
		}

		@Override
		public int compareTo(Object object) {
			return compareWith((CloudFileViewItem) object);
		}

		// "up" item first, then folders, then files, each by name
		public int compareWith(CloudFileViewItem f2) {

			if (f2 == null) {
				return 1;
			}

			if (isUp) {
				return -1;
			} else if (f2.isUp) {
				return 1;
			}

			// String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta" sorts
			// before "alpha".
			if (node.file.isFolder()) {
				if (f2.node.file.isFolder()) {
					return node.file.getName().compareTo(f2.node.file.getName());
				}

				return -1;
			}

			if (f2.node.file.isFolder()) {
				return 1;
			}

			return node.file.getName().compareTo(f2.node.file.getName());
		}
	}

	/**
	 * One folder or file in the browsed tree. Parent links lead up to the root node. Children are
	 * held strongly when the folder is current and only softly otherwise, and treeRequest is the
	 * listing request in flight for it.
	 */
	private static class CloudFileNode {

		boolean isRoot;
		CloudFile file;
		CloudFileNode parent;
		CloudOperation treeRequest;
		boolean sizeExceeded;
		List<CloudFileNode> children;
		SoftReference<List<CloudFileNode>> cachedChildren;
		CloudStorageExplorerActivity activity;
		boolean supported = true;
		int iconRes;

		/**
		 * Each node gets its own listener, which passes the node along so onTreeResult updates the
		 * folder that asked. File nodes have it set to null.
		 */
		private CloudFile.TreeListener callback = new CloudFile.TreeListener() {
			@Override
			public void onTreeLoaded(CloudAccount acc, CloudStorageResult result, CloudFile parent, List<CloudFile> tree) {
				try {
					activity.onTreeResult(CloudFileNode.this, acc, result, parent, tree);
				} catch(Throwable t) {
					Logger3.error(TAG, "activity.onGetTree : error : " + t.toString(), t);
				}
			}
		};

	}

	/**
	 * Normal allows browsing. Error means a warning dialog is showing. Recovering means relinking
	 * has started from that dialog. Finishing means a result has been chosen.
	 */
	private enum State {
		Normal,
		Error,
		Recovering,
		AuthRecovering,
		Finishing
	}

	/**
	 * Binds the sorted view items to rows and handles row clicks, navigating into folders or
	 * opening a supported file.
	 */
	private class CloudFilesListAdapter extends ArrayAdapter<CloudFileViewItem> implements View.OnClickListener {

		private Activity activity = null;

		CloudFilesListAdapter(Activity activity, int resId, List<CloudFileViewItem> data) {

			super(activity, resId, data);

			this.activity = activity;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			// A new row is inflated only when no recycled view is given. Its holder and click
			// listener are attached once and reused afterwards.
			if (v == null) {
				LayoutInflater li = activity.getLayoutInflater();
				v = li.inflate(R.layout.cloud_storage_explorer_list_item, null);
				ItemViewHolder holder = new ItemViewHolder();
				holder.titleView = (TextView)v.findViewById(R.id.cloud_storage_explorer_item_title);
				holder.labelView = (TextView)v.findViewById(R.id.cloud_storage_explorer_item_label);
				holder.iconView = (ImageView)v.findViewById(R.id.cloud_storage_explorer_item_icon);
				holder.dateView = (TextView)v.findViewById(R.id.cloud_storage_explorer_item_date);

				v.setTag(holder);

				g.a(v, this);
			}

			ItemViewHolder holder = (ItemViewHolder) v.getTag();
			
			holder.item = getItem(position);

            // The colour is reset on every bind because a recycled row may still carry the
            // unsupported colour.
            holder.titleView.setTextColor(getResources().getColor(R.color.cloud_storage_explorer_file_name_color));

			if(holder.item.isUp) {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.icon_cloud_storage_folder_up);
				holder.labelView.setVisibility(View.GONE);
				holder.dateView.setVisibility(View.GONE);
				holder.titleView.setText(holder.item.label);
			} else {

				holder.titleView.setText(holder.item.node.file.getName());
				holder.dateView.setVisibility(View.VISIBLE);

				String dateStr = null;
                try {
                    dateStr = TimeFormatUtils.formatRelativeTime(holder.item.node.file.getModifiedTime());
                } catch(Throwable t) {

                }

                dateStr = (dateStr == null ? "" : dateStr);
                holder.dateView.setText(dateStr);

				if (holder.item.node.file.isFolder()) {
					holder.labelView.setVisibility(View.GONE);
					// Folders hide the date row that was filled just above.
					holder.dateView.setVisibility(View.GONE);
					holder.iconView.setImageResource(R.drawable.icon_cloud_storage_folder_up);
					holder.iconView.setVisibility(View.VISIBLE);
				} else {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(holder.item.node.iconRes);

                    if(!holder.item.node.supported || holder.item.node.sizeExceeded) {
                        holder.titleView.setTextColor(getResources().getColor(R.color.cloud_storage_explorer_file_name_color_unsupported));
                    }

					holder.labelView.setVisibility(View.VISIBLE);

					String sizeStr = FileUtils.formatFileSize(holder.item.node.file.getSize());
					sizeStr = (sizeStr == null ? "" : sizeStr);
					holder.labelView.setText(sizeStr);
				}
			}
			return v;
		}

		/**
		 * Saves the scroll position under the current path key and zeros it, so the target folder
		 * opens at the top unless it has a saved position. Then it navigates, shows a warning, or
		 * starts loading the file.
		 */
		@Override
		public void onClick(View v) {

			try {

				if (isFinishing()) {
					return;
				}

				ItemViewHolder holder = (ItemViewHolder) v.getTag();

				if (currentNode.isRoot) {
					pathScrollPositions.put("/", scrollPosition + "," + scrollOffset);
				} else {
					pathScrollPositions.put(pathView.getText().toString(), scrollPosition + "," + scrollOffset);
				}

				scrollPosition = 0;
				scrollOffset = 0;

				CloudFileViewItem item = holder.item;
				if (item.isUp) {

					if (item.node.isRoot) {
						Logger3.error(TAG, "On up click, but the node is root.");
						return;
					}

					CloudFileNode node = item.node.parent;
					if (node == null) {
						Logger3.error(TAG, "On up click, but the parent node is null.");
						return;
					}
					turnToFolder(node);

				} else {

					if (item.node.file == null) {
						Logger3.error(TAG, "On up click, file field is null.");
						return;
					}

					if (item.node.file.isFolder()) {

						turnToFolder(item.node);

					} else {

                        // The unsupported-type check comes before the size check, so a file that
                        // fails both shows only the type dialog.
                        if(!item.node.supported) {

                            Logger3.info(TAG, "Unsupported file warning dialog.");

                            WarningDialogFragment dialog = CloudStorageWarningDialogs.showUnsupportedFileDialog(
                                    activity, item.node.file.getExtension(), 5, null);

                            dialog.setCancelable(false);
                            dialog.show(getSupportFragmentManager(), "file-not-supported-warning");

                        } else if(item.node.sizeExceeded) {

                            Logger3.info(TAG, "File size exceed warning dialog.");

                            WarningDialogFragment dialog = CloudStorageWarningDialogs.showFileSizeDialog(
                                    activity, 6, null);

                            dialog.setCancelable(false);
                            dialog.show(getSupportFragmentManager(), "file-size-exceed-warning");

                        } else {

                            Logger3.debug(TAG, "File selected : " + item.node.file.toString());

                            try {
                                Intent intent = new Intent(activity, CloudStorageFileLoadingActivity.class);
                                intent.putExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG", item.node.file.getFileId());
                                // The outcome comes back to onActivityResult under request code 1,
                                // which finishes with the file or handles the error.
                                startActivityForResult(intent, 1);
                            } catch(Throwable t) {
                                Logger3.error(TAG, "CloudStorageFileLoadingActivity :error : " + t.toString(), t);
                            }
                        }
					}
				}
			} catch(Throwable t) {
				Logger3.error(TAG, "onClick:error:" + t.toString(), t);
			}
		}
	}

	/**
	 * Caches a row's child views and the item currently bound to it, so onClick can find the item
	 * from the clicked view's tag.
	 */
	private static class ItemViewHolder {
		TextView labelView;
		TextView titleView;
		TextView dateView;
		ImageView iconView;
		CloudFileViewItem item;
	}

}

/*
 * Shows a bitmap in a crop view and uploads the cropped region as the current user's profile
 * image. onCreate takes the bitmap from the "data" extra, or else loads it from the intent's data
 * URI scaled to outputX by outputY, and finishes at once when neither gives a bitmap. Save runs
 * uploadCroppedImage, which shows a blocking saving dialog, uploads through
 * ProfileImageOperator.uploadAvatar, and on the UI thread either stores the image and returns
 * RESULT_OK or hides the dialog and shows an error. Discard returns RESULT_CANCELED. The
 * savingDialog field is shared by the show and hide helpers and onDestroy.
 */
package com.ixlevan.android.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.avatars.RestRequestUploadProfileImage;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.ui.widget.ClipLayout;

public class CropImageActivity extends RCMActivity {
	/**
	 * Image handed to clipLayout; it stays null when neither the extras nor the URI give a bitmap.
	 */
	private Bitmap sourceBitmap;
	private ClipLayout clipLayout;
	/**
	 * Created lazily on the first save and reused for later saves; onDestroy dismisses it if it is
	 * still showing.
	 */
	private Dialog savingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Both stay 0 when the intent has no extras, and are then passed as the target size to
		// loadScaledBitmap.
		int width = 0;
		int height = 0;
		if (extras != null) {
			sourceBitmap = extras.getParcelable("data");
			width = extras.getInt("outputX");
			height = extras.getInt("outputY");
		}

		// need to load scaled bitmap from uri.
		if (sourceBitmap == null) {
			sourceBitmap = BitmapUtils.loadScaledBitmap(this, intent.getData(), width, height);
		}
		// Finishing without setResult leaves the caller with the default RESULT_CANCELED.
		if (sourceBitmap == null) {
			finish();
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View discard = findViewById(R.id.discard);
		g.a(discard, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Discard sends RESULT_CANCELED back to the caller without uploading anything.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		View save = findViewById(R.id.save);
		g.a(save, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadCroppedImage();
			}
		});

		clipLayout = (ClipLayout) findViewById(R.id.clip_layout);
		Window window = getWindow();
		clipLayout.setSourceImage(sourceBitmap, window);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when its activity is destroyed would leak its window.
		if (savingDialog != null && savingDialog.isShowing()) {
			savingDialog.dismiss();
		}
	}

	private void showSavingDialog() {
		if (savingDialog == null) {
			savingDialog = AppAlertDialog.createKeyBlockingBuilder(this).setMessage("Saving photo...").create();
		}
		// Showing a dialog on an activity that is already finishing is skipped.
		if (!isFinishing()) {
			if (!savingDialog.isShowing()) {
				savingDialog.show();
			}
		}
	}

	private void hideSavingDialog() {
		if (savingDialog != null) {
			savingDialog.dismiss();
		}
	}

	private void uploadCroppedImage() {
		showSavingDialog();
		// Captured before the upload and final so that the success callback saves exactly the
		// bitmap that was sent.
		final Bitmap croppedBitmap = clipLayout.getClippedBitmap();
		long currentUserId = GeneralSettings.getInstance().getCurrentUser();
		// Both callbacks post their work with runOnUiThread because they touch dialogs and finish
		// the activity.
		ProfileImageOperator.uploadAvatar(RcmProviderHelper.getProfileImage(IxleVanApp.getAppContext(), currentUserId), croppedBitmap, new RestRequestUploadProfileImage.AvatarUploadCallback() {
			@Override
			public void onSuccess(final String imageName) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The image is stored under the name returned by the server before the
						// activity closes with RESULT_OK.
						ProfileImageOperator.saveImage(imageName, croppedBitmap);
						hideSavingDialog();
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
			}

			@Override
			public void onError(SetServerKeyRequest.ErrorCode code) {
				Logger3.info("[RC]CropImage", "upload image error: " + code);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideSavingDialog();
						// The activity stays open after an error, so the user can press Save again
						// or discard.
						if (!isFinishing()) {
							showSyncErrorDialog();
						}
					}
				});
			}
		});
	}

	/**
	 * A new dialog is built on each error; its OK button only logs and dismisses, leaving the crop
	 * screen as it was.
	 */
	private void showSyncErrorDialog() {
		AppAlertDialog.createKeyBlockingBuilder(this).setTitle(R.string.profile_image_synchronization_error_title)
			.setMessage(R.string.profile_image_synchronization_error_content)
			.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Logger3.verbose("[RC]CropImage", "Error during prole image synchronization.");
					dialog.dismiss();
				}
			}).create().show();
	}

}

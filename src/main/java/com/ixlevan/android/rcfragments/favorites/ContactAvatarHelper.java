/*
 * Fills contact-list rows: it loads a contact's avatar into a SimpleDraweeView according to the
 * contact type, shows a presence icon that blinks while the contact is ringing and available, and
 * shows or hides the presence custom message. Whether presence is enabled and whether storage is
 * mounted are read in the constructor and cached in fields. loadContactPhoto and
 * isCompanyCloudContact use those cached values, so callers must call refreshSettings after either
 * may change. Every image is shown through BitmapUtils.displayImage at one square size.
 */
package com.ixlevan.android.rcfragments.favorites;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.profile.ProfileImageInfo;
import com.ixlevan.android.profile.ProfileImageSyncService;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.PresenceHelper;
import com.ixlevan.android.utils.FileUtils;

public class ContactAvatarHelper {

    private int photoSize;
    private Context context;
    private boolean profileSyncEnabled;
    private boolean cloudEnabled;

    public ContactAvatarHelper(Context context) {
        this.context = context;
        // Photo edge length in pixels, used as both width and height in every displayImage call.
        photoSize = context.getResources().getDimensionPixelSize(R.dimen.fav_in_contacts_item_photo_size);
        cloudEnabled = PermissionControl.getInstance().isPresenceEnabled(context);
        profileSyncEnabled = FileUtils.isStorageMounted();
    }

    /**
     * Re-reads the two cached flags. Without this call, loadContactPhoto keeps choosing image
     * paths using the storage state seen at construction.
     */
    public void refreshSettings() {
        cloudEnabled = PermissionControl.getInstance().isPresenceEnabled(context);
        profileSyncEnabled = FileUtils.isStorageMounted();
    }

    /**
     * A contact type not listed in the switch leaves the view showing whatever it showed before.
     */
    public void loadContactPhoto(SimpleDraweeView view, Contact contact) {
        switch (contact.getType()) {
            case DEVICE:
                DeviceContact dc = (DeviceContact) contact;
                Uri uri = Uri.withAppendedPath(contact.getUri(), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                // A zero extra hash selects the bundled placeholder instead of the photo
                // sub-directory of the contact's URI.
                if (dc.getExtraHash() != 0) {
                    BitmapUtils.displayImage(context, view, uri, photoSize, photoSize);
                } else {
                    BitmapUtils.displayImage(context, view, BitmapUtils.resourceUri(R.drawable.ic_contact_list_picture), photoSize, photoSize);
                }
                break;
            case CLOUD_COMPANY:
                CompanyContact cloudCompanyContact = (CompanyContact) contact;
                // When the cached image needs refreshing, a download of the small size is queued.
                // The row does not wait for it; it shows whatever path is available right now.
                if (ProfileImageOperator.isDownloadNeededWithFlag(cloudCompanyContact.getPhotoKey(), String.valueOf(cloudCompanyContact.getExtensionId()),
                        RestRequestDownloadExtensionProfileImage.PicSize.SMALL,
                        cloudCompanyContact.getProfileImage() == null ? null : cloudCompanyContact.getProfileImage().getUri(), profileSyncEnabled)) {
                    ProfileImageInfo profileImageInfo = new ProfileImageInfo(cloudCompanyContact.getProfileImage(),
                            RestRequestDownloadExtensionProfileImage.PicSize.SMALL,
                            String.valueOf(cloudCompanyContact.getExtensionId()));
                    ProfileImageSyncService.enqueue(context, profileImageInfo);
                }
                String imagePath;
                // The signed-in user's own extension reads the local profile image path instead of
                // the per-extension cached file.
                if (cloudCompanyContact.getExtensionId() == UserSettings.getInstance().getCurrentMailboxId()) {
                    imagePath = ProfileImageOperator.getProfileImagePath();
                } else {
                    imagePath = ProfileImageOperator.getImagePath(cloudCompanyContact.getPhotoKey(), cloudCompanyContact.getExtensionId(), profileSyncEnabled);
                }
                // A null path, for example before the queued download has finished, falls back to
                // the placeholder.
                if (imagePath == null) {
                    BitmapUtils.displayImage(context, view, BitmapUtils.resourceUri(R.drawable.ic_contact_list_picture), photoSize, photoSize);
                } else {
                    BitmapUtils.displayImage(context, view, BitmapUtils.fileUri(imagePath), photoSize, photoSize);
                }
                break;
            case CLOUD_PERSONAL:
                // Personal cloud contacts always get the placeholder.
                BitmapUtils.displayImage(context, view, BitmapUtils.resourceUri(R.drawable.ic_contact_list_picture), photoSize, photoSize);
                break;
        }
    }

    /**
     * Reflects the presence permission as of the last constructor or refreshSettings call.
     */
    public boolean isCompanyCloudContact(Contact.ContactType t) {
        return cloudEnabled && t == Contact.ContactType.CLOUD_COMPANY;
    }

    public void showPresenceIcon(ImageView statusIcon, PresenceInfo info) {
            statusIcon.setVisibility(View.VISIBLE);
        // Null info hides the icon with INVISIBLE, which keeps its layout space, and stops any
        // blink.
        if (info == null) {
            statusIcon.clearAnimation();
            statusIcon.setVisibility(View.INVISIBLE);
        } else {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(PresenceHelper.getPresenceStatusIcon(info));
            // Both comparisons ignore case, so "RINGING" together with "available" also blinks.
            if ("Ringing".equalsIgnoreCase(info.telephonyStatus) && "Available".equalsIgnoreCase(info.presenceStatus)) {
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(500); //You can manage the blinking time with this parameter
                anim.setInterpolator(new LinearInterpolator());
                // Reverse repeat fades from 1 to 0 and back again, so with the 500 ms duration one
                // full blink takes 1000 ms.
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                statusIcon.startAnimation(anim);
            } else {
                // Stops a blink started for earlier info once the status is no longer ringing and
                // available.
                statusIcon.clearAnimation();
            }
        }
    }

    /**
     * Null info and an empty or null message both collapse the view with GONE.
     */
    public void showCustomMessage(TextView customMessage, PresenceInfo info) {
        if (info == null) {
            customMessage.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(info.customMessage)) {
            customMessage.setVisibility(View.VISIBLE);
            customMessage.setText(info.customMessage);
        } else {
            customMessage.setVisibility(View.GONE);
        }
    }
}

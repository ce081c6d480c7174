/*
 * Header view showing the current user's profile image in a menu button, with a presence dot
 * beside it. Presence is loaded off the main thread by UpdatePresenceTask and applied by
 * updatePresence. The task is started by refreshPresence or by a PresenceDataStore listener. A
 * broadcast receiver reloads the image on profile-image intents and reloads presence on DND status
 * intents. The register and unregister methods come in pairs and clear their fields so they can be
 * called again. The description field holds the base accessibility text, so each presence label is
 * appended to it rather than to the previous combined text.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.appdynamics.eumagent.runtime.g;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.tutorial.widget.TutorialRelativeLayout;
import com.ixlevan.android.utils.PresenceHelper;
import com.ixlevan.android.utils.NetworkUtils;

public class HeaderPhotoView extends TutorialRelativeLayout {
    /**
     * Base content description, stored by the setContentDescription override. updatePresence
     * appends the presence label to this value.
     */
    private String description;
    public Context context;
    public ImageView redDotImageView;
    public SimpleDraweeView mainMenuButton;

    private HeaderPhotoViewReceiver profileImageReceiver;
    private PresenceDataStore.PresenceListener presenceListener;


    public HeaderPhotoView(Context context) {
        this(context, null);
    }

    public HeaderPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public void initViews() {
        // With this view as the root, the layout is attached here and the returned view is this
        // header, so the focus flags below apply to the header itself.
        View view = inflate(context, R.layout.header_profile_view, this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        redDotImageView = (ImageView) view.findViewById(R.id.red_dot_imageview);
        mainMenuButton = (SimpleDraweeView) view.findViewById(R.id.btn_main_menu_action_menu);
    }

    public void setListener(OnClickListener listener) {
        g.a(mainMenuButton, listener);
    }

    public void registerPresenceListener() {
        // When presence is disabled no listener is registered, and the dot is never updated
        // through the store.
        if (!PermissionControl.getInstance().isPresenceEnabled(context)) {
            return;
        }
        // The null check on the field keeps the listener from being added twice. If the store
        // singleton is not available yet, nothing is registered and a later call can retry.
        if (presenceListener == null && PresenceDataStore.getInstance() != null) {
            presenceListener = new PresenceDataStore.PresenceListener() {
                @Override
                public void onPresenceChanged() {
                    // A new task is created for each change because an AsyncTask instance can
                    // execute only once.
                    new UpdatePresenceTask().execute();
                }
            };
            PresenceDataStore.getInstance().addListener(presenceListener);
        }
    }

    public void unregisterPresenceListener() {

        if (presenceListener != null && PresenceDataStore.getInstance() != null) {
            PresenceDataStore.getInstance().removeListener(presenceListener);
            // Clearing the field lets a later registerPresenceListener add a fresh listener.
            presenceListener = null;
        }
    }

    public void registerProfileImageReceiver() {
        // The receiver object is reused across registrations, and only the filter is rebuilt each
        // time.
        if (profileImageReceiver == null) {
            profileImageReceiver = new HeaderPhotoViewReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixlevan.android.intent.action.ACTION_PROFILE_IMAGE_UPDATED");
        intentFilter.addAction("com.ixlevan.android.intent.action.DND_STATUS_SUCCESS");
        intentFilter.addAction("com.ixlevan.android.intent.action.DND_STATUS_CHANG_FAILED");

        getContext().registerReceiver(profileImageReceiver, intentFilter);

    }

    public void unregisterProfileImageReceiver() {
        // unregisterReceiver throws if the receiver is not registered. The field is cleared in
        // both paths so the next registration starts clean.
        try {
            if (profileImageReceiver != null) {
                getContext().unregisterReceiver(profileImageReceiver);
                profileImageReceiver = null;
            }
        } catch(Exception e) {
            Logger3.error("[RC]HeaderPhotoView", "unregisterProfileImageObserver crash:" + e.getMessage());
            profileImageReceiver = null;
        }
    }

    public void refreshPresence() {
        new UpdatePresenceTask().execute();
        refreshProfileImage();
    }

    private void updatePresence(PresenceInfo presence) {
        // The dot is hidden when there is no presence, no network, or presence is disabled. The
        // description falls back to the base text without a label.
        if (presence == null || !NetworkUtils.isNetworkAvailable() || !PermissionControl.getInstance().isPresenceEnabled(context)) {
            redDotImageView.clearAnimation();
            redDotImageView.setVisibility(View.INVISIBLE);
            // The super call bypasses the override so that the description field is not replaced
            // by the combined text.
            super.setContentDescription(description);
            return;
        }
        redDotImageView.setVisibility(View.VISIBLE);
        int icon = PresenceHelper.getPresenceIcon(getContext(), presence);
        redDotImageView.setImageResource(icon);
        String presenceLabel = PresenceHelper.getPresenceLabel(getContext(), presence);
        // For example, base "My profile" with label "Available" gives "My profile, Available". An
        // empty label leaves only the base.
        if (TextUtils.isEmpty(presenceLabel)) {
            super.setContentDescription(description);
        } else {
            super.setContentDescription(description + ", " + presenceLabel);
        }
    }

    private void refreshProfileImage() {
        if (mainMenuButton != null) {
            ProfileImageOperator.loadCurrentUserImage(mainMenuButton);
        }
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute applies the result on the UI
     * thread.
     */
    private class UpdatePresenceTask extends AsyncTask<Void, Void, PresenceInfo> {

        @Override
        protected PresenceInfo doInBackground(Void... voids) {
            return fetchPresence(voids);
        }

        @Override
        protected void onPostExecute(PresenceInfo resultPresence) {
            showPresence(resultPresence);
        }

        protected PresenceInfo fetchPresence(Void... params) {
            return PresenceHelper.loadOwnPresence(context);
        }

        protected void showPresence(PresenceInfo presence) {
            updatePresence(presence);
        }
    }

    private class HeaderPhotoViewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the image-update action reloads the image. Both DND status actions reload
            // presence directly inside onReceive instead of through the async task.
            if (TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_IMAGE_UPDATED", intent.getAction())) {
                refreshProfileImage();
            } else {
                PresenceInfo presenceInfo = PresenceHelper.loadOwnPresence(HeaderPhotoView.this.context);
                updatePresence(presenceInfo);
            }
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // A null or empty value stores the my_profile_title string as the base. The view itself
        // still receives the value exactly as passed.
        if (!TextUtils.isEmpty(contentDescription)) {
            description = contentDescription.toString();
        } else {
            description = getContext().getString(R.string.my_profile_title);
        }
        super.setContentDescription(contentDescription);
    }
}

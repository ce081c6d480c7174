/*
 * Common base for event detail screens: it holds the header and the listeners the screen supplies,
 * and turns header button clicks into listener calls. Back sends onRelease to the release
 * listener, the right button refreshes the model and then reloads, and the extra button only
 * reloads. Each call is skipped when its listener is unset. Subclasses provide the loading,
 * binding and release steps.
 */
package com.ixlevan.android.eventdetail;

import android.view.View;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public abstract class EventDetailBase implements HeaderViewBase.HeaderButtons {

    protected long eventId;

    protected RefreshListener detailModel;
    protected ReloadListener reloadListener;
    protected ReleaseListener callLogDetail;
    /**
     * Starts as UNKNOW until a subclass or setContactType sets it.
     */
    protected Contact.ContactType type = Contact.ContactType.UNKNOW;

    protected HeaderViewBase header;
    protected Contact contact;
    protected ChangeListener changeListener;

    public abstract void release();

    public abstract boolean hasContact();

    public abstract void onResume();

    public abstract void bindViews(View layout);

    public abstract void bindName(TextView textView);

    public abstract EventDetailModel.DetailData loadContactInfo(boolean proxyRefresh);

    public abstract TextView getInfoView();

    public abstract EventDetailModel.DetailData getContactInfo();

    public abstract void updateViews();

    public void onShow() {
        // do nothing
    }

    /**
     * Registers this object for button clicks, hides the right button and image, shows the contact
     * title and removes any title click listener. A null header is stored without any setup.
     */
    public void attachHeader(HeaderViewBase header) {
        this.header = header;

        if (this.header != null) {
            this.header.setButtonsClickCallback(this);
            this.header.setRightImageVisibility(View.GONE);
            this.header.setRightVisibility(View.GONE);
            this.header.setText(R.string.contact_title);
            header.setTitleLayoutOnClickListener(null);
        }
    }

    public HeaderViewBase getHeader() {
        return header;
    }

    public void setCallLogDetail(ReleaseListener callLogDetail) {
        this.callLogDetail = callLogDetail;
    }

    public void setDetailModel(RefreshListener detailModel) {
        this.detailModel = detailModel;
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onBackButtonClick() {
        if (callLogDetail != null) {
            callLogDetail.onRelease();
        }
    }

    @Override
    public void onRightButtonClick() {
        // Refresh runs before reload when both listeners are set.
        if (detailModel != null) {
            detailModel.refresh();
        }

        if (reloadListener != null) {
            reloadListener.reload();
        }
    }

    /** The header's import button converts the device contact through the reload listener. */
    @Override
    public void onExtraButtonClick() {
        if (reloadListener != null) {
            reloadListener.reload();
        }
    }

    @Override
    public void onRightSecondButtonClick() {
        // no action
    }

    public void setEventId(long id) {
        this.eventId = id;
    }

    public void setContactType(Contact.ContactType type) {
        this.type = type;
    }

    public Contact.ContactType getContactType() {
        return this.type;
    }

    /**
     * Told when the screen is left through the back button.
     */
    public interface ReleaseListener {

        void onRelease();
    }

    /**
     * Asked to refresh the model when the right header button is clicked.
     */
    public interface RefreshListener {

        void refresh();
    }

    /**
     * Asked to reload from either the right or the extra header button.
     */
    public interface ReloadListener {

        void reload();
    }

    /**
     * Notified when observed provider data changes.
     */
    public interface ChangeListener {

        void onDataChanged();
    }
}

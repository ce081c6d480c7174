/*
 * Holds the views of one calendar list row, so a recycled row can be rebound without looking up
 * each view again. Its fields are package-private, so only code in this package sets or reads
 * them.
 */
package com.ixlevan.android.calendar;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.android.utils.ui.widget.RCRoundButtonWithText;

/**
 * The views of one calendar list row, kept in the row's tag.
 */
class EventViewHolder {
    TextView titleView;
    TextView locationView;
    TextView descriptionView;
    TextView attendeeView;
    TextView timeView;
    RCRoundButtonWithText acceptButton;
    RCRoundButtonWithText declineButton;
    TextView calendarNameView;
    ImageView colorIcon;
    View topDivider;
    View bottomDivider;
    RelativeLayout eventLayout;
    View spacer;
    LinearLayout container;
}

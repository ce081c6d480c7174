/*
 * Shows the privacy policy text for the user's brand in a swipe-back screen and makes every link
 * in it open outside the app. onCreate finds the brand's content string resource, renders it with
 * Html.fromHtml, and passes the view to linkifyLinks. linkifyLinks swaps each URLSpan for a
 * LinkSpan, whose clicks go to openUrl. openUrl starts a VIEW intent when some activity can handle
 * it, and otherwise shows an alert. The header's left button and hardware back both set RESULT_OK
 * and record how the screen was dismissed.
 */
package com.ixlevan.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.ibo.BrandResources;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class PrivacyPolicy extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.privacy_policy);

    final HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
    header.setButtonsClickCallback(this);
    // Passing null removes title click handling, so only the header buttons react to taps.
    header.setTitleLayoutOnClickListener(null);

    String brandId = UserInfoUtils.getBrandId2(this);
    BrandResources res = new BrandResources(brandId);

    int privacyPolicyContent = res.getPrivacyPolicyContent();

    TextView contentTextView = (TextView) findViewById(R.id.app_description_content);
    // Html.fromHtml turns each anchor into a URLSpan on a Spanned result, and linkifyLinks relies
    // on those spans.
    contentTextView.setText(Html.fromHtml(getResources().getString(privacyPolicyContent)));
    linkifyLinks(contentTextView);
  }

  /**
   * When the text is not Spannable the links keep their default URLSpan handling. Spans are read
   * from the original text before the copy is cleared, and their offsets stay valid because the
   * builder holds the same characters.
   */
  private void linkifyLinks(TextView textView) {
    textView.setLongClickable(false);
    // LinkMovementMethod is what sends taps to ClickableSpan.onClick; without it no LinkSpan would
    // ever fire.
    textView.setMovementMethod(LinkMovementMethod.getInstance());

    CharSequence text = textView.getText();
    if (text instanceof Spannable) {
      final int end = text.length();

      Spannable spannable = ((Spannable) textView.getText());
      URLSpan[] spans = spannable.getSpans(0, end, URLSpan.class);
      SpannableStringBuilder ssb = new SpannableStringBuilder(text);

      // clearSpans removes every span, including styling that came from the HTML such as bold, so
      // only the links are put back.
      ssb.clearSpans();
      for (URLSpan span : spans) {
        // Each link keeps its URLSpan's exact range. For example, an anchor over characters 10 to
        // 24 stays on 10 to 24, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of
        // the link.
        ssb.setSpan(new LinkSpan(span.getURL(), textView),
            spannable.getSpanStart(span),
            spannable.getSpanEnd(span),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // A single view-wide click listener can only stand for one link, so it is dropped when
      // there are several.
      if (spans.length > 1 && DeviceUtils.isTalkBackEnabled()) {
        textView.setOnClickListener(null);
      }
      // The view shows the links only once this call replaces its text with the rebuilt copy.
      textView.setText(ssb);
    }
  }

  @Override
  public void onRightButtonClick() {}

  @Override
  public void onRightSecondButtonClick() {}

  @Override
  public void onLeftSecondButtonClick() {}

  @Override
  public void onTitleClick() {}

  @Override
  public void onLeftButtonClick() {
    // RESULT_OK is set before finish so the calling activity receives it.
    setResult(Activity.RESULT_OK);
    // The left header button is recorded as BACK, while the hardware key is recorded as
    // HARDWARE_BACK in onBackPressed.
    registerListener(GoBackTracker.DismissMethod.BACK);
    finish();
  }

  @Override
  public void onBackPressed() {
    setResult(Activity.RESULT_OK);
    registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
    super.onBackPressed();
  }

  private static void openUrl(String url, View v) {

    final Uri uri = Uri.parse(url);
    final Context context = v.getContext();

    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // The package name is sent as the browser application id, so the browser can tell which app
    // sent the link.
    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

    // The resolve check with MATCH_DEFAULT_ONLY runs before startActivity, which would throw if no
    // activity matched.
    if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() != 0) {
      context.startActivity(intent);
    } else {
      // Display an error message if no browser is found
      try {
        // Any exception thrown while building or showing the alert is only logged, so a tap with
        // no browser never crashes the screen.
        AppAlertDialog
            .createKeyBlockingBuilder(context)
            .setIcon(R.drawable.symbol_exclamation)
            .setTitle(R.string.app_name)
            .setMessage(R.string.setting_no_browser_installed)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).create().show();
      } catch (Exception e) {
        Log.e("[RC]PrivacyPolicy", e.getMessage());
      }
    }
  }

  /**
   * Clickable link that remembers its URL and host TextView and opens the URL through openUrl when
   * tapped.
   */
  private static class LinkSpan extends ClickableSpan {
    private String url;
    private View hostView;

    LinkSpan(String url, View view) {
      this.url = url;
      this.hostView = view;

      // Only when TalkBack is on does the constructor create a click listener for the host view,
      // and that listener opens this span's URL with the view it receives.
      if (DeviceUtils.isTalkBackEnabled()) {
        g.a(hostView, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openUrl(LinkSpan.this.url, v);
          }
        });
      }
    }

    @Override
    public void onClick(View widget) {
      openUrl(url, widget);
    }
  }
}

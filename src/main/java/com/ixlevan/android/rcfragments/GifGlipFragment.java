/*
 * Shows an install-or-launch screen with an animated image and two HTML blocks, built on the
 * button and package receiver handling inherited from GlipFragment. onViewCreated runs the base
 * setup first, then binds the animation through Fresco, shrinks the image on short or very dense
 * screens, and fills each WebView from getTourContent. getTourContent picks a bundled HTML asset
 * by device type and density and appends a string resource to it. The WebViews only display
 * content, because their touch listener consumes every event.
 */
package com.ixlevan.android.rcfragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.appdynamics.eumagent.runtime.g;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.InstallUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GifGlipFragment extends GlipFragment {
    private static final String LOG_TAG = "[RC]GifGlipFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gif_glip_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        SimpleDraweeView installImage = (SimpleDraweeView) v.findViewById(R.id.install_image);
        // A res URI whose path is the drawable's resource id makes Fresco load the bundled image;
        // with auto-play on, the animation starts once it is loaded.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.bg_glip_install))
                .build();
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build();
        installImage.setController(draweeController);
        resizeInstallImage(v);

        WebView webViewTop = (WebView) v.findViewById(R.id.webView_top);
        // Both WebViews get the same tour asset and differ only in the string resource appended to
        // its end.
        loadHtmlIntoWebView(webViewTop, R.string.install_glip_above_gif_image);

        WebView webViewBottom = (WebView) v.findViewById(R.id.webView_bottom);
        loadHtmlIntoWebView(webViewBottom, R.string.install_glip_below_gif_image);
    }

    @Override
    void launchGlip() {
        super.launchGlip();
    }

    @SuppressWarnings("deprecation")
    private void loadHtmlIntoWebView(WebView webView, int postfix) {
        webView.cancelLongPress();
        String htmlText = getTourContent(postfix);
        // Empty text leaves the WebView with nothing loaded, but the text-size setting and touch
        // listener below are still applied.
        if (!TextUtils.isEmpty(htmlText)) {
            g.a(webView);
            webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
        }
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // Returning true marks every touch event as consumed, so the WebView never receives taps
        // or scrolls and acts as static display.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    // Reads the product tour HTML matching this device from the assets and
    // appends the given string resource to it.
    private String getTourContent(int postfix) {

        // Collects the asset line by line; on an IOException it keeps whatever was read before the
        // failure, so the method returns partial text plus the appended string instead of
        // throwing.
        StringBuilder strings = new StringBuilder();
        BufferedReader read = null;

        InputStream is = null;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        Logger3.verbose(LOG_TAG, "WhatsNewPagerFragment density=" + density);

        final boolean isTablet = ActivityUtils.isTablet();
        try {
            // Tablets always get the tablet asset whatever their density; phones get the hdpi
            // asset only at a density of exactly 1.5, and any other value, such as 2.0 or 3.0,
            // falls back to the default asset.
            if (isTablet) {
                is = openAsset("product_tour_for_tablet.html");
            } else {
                if (density == 1.5) {
                    is = openAsset("product_tour_for_hdpi_device.html");
                } else {
                    is = openAsset("product_tour.html");
                }
            }
            read = new BufferedReader(new InputStreamReader(is));
            String lineOfData = null;
            while ((lineOfData = read.readLine()) != null) {
                // readLine drops the line terminators, so each line is rejoined with CRLF, and the
                // last line gains one even if the asset had none.
                strings.append(lineOfData).append("\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (read != null) {
                    read.close();
                }
            } catch (IOException e) {
                Logger3.errorWithStack(LOG_TAG, "getWebContent Fail", e);
                e.printStackTrace();
            }
        }
        // Appends the caller's string, then removes only the first match of the accessibility tour
        // string; replaceFirst treats that string as a regular expression, not as literal text.
        return strings.append(getString(postfix)).toString().replaceFirst(getString(
                        R.string.accessibility_product_tour), "");
    }

    private InputStream openAsset(String fileName) throws IOException {
        return getActivity().getAssets().open(fileName);
    }

    /**
     * Tablet-only relayout, reached through the base onConfigurationChanged and refresh2; unlike
     * the base version it sets no fixed widths on the image and text and never touches the install
     * image's drawable.
     */
    @Override
    void updateLayout() {
        uiTransformer.setMarginBottom(
                R.id.install_image, R.dimen.glip_install_image_margin_bottom);
        uiTransformer.setMarginTop(R.id.install_image, R.dimen.glip_install_image_margin_top);
        uiTransformer.setFixedWidth(
                R.id.btn_launch, R.dimen.glip_install_round_button_width);
        uiTransformer.setMarginBottom(
                R.id.btn_launch, R.dimen.glip_round_button_margin_bottom);
    }

    /**
     * Shrinks the install image to the small square size when the screen is at most 1280 px tall
     * or density is 4.0 or more; for example 720x1280 at density 2 shrinks on height, and
     * 1440x2560 at density 4 shrinks on density alone. The existing layout params object is edited
     * in place.
     */
    private void resizeInstallImage(View v) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.heightPixels <= 1280 || metrics.density >= 4) {
            View installImage = v.findViewById(R.id.install_image);
            ViewGroup.LayoutParams params = installImage.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.glip_install_image_small_size);
            params.height = getResources().getDimensionPixelSize(R.dimen.glip_install_image_small_size);
        }
    }
}

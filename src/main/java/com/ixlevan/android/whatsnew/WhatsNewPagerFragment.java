/*
 * Renders one tour page: an optional image and a WebView filled with an HTML asset chosen by
 * device type and screen density, with the page's title text appended. Its arguments carry the id
 * of a typed array whose index 0 is the image and index 1 the title string. onViewCreated reads
 * those ids, builds the HTML through loadHtmlContent and extractTitle, and makes the WebView
 * swallow every touch. Accessibility importance follows the pager's visibility hint, which may
 * arrive before or after the view exists, so both onViewCreated and setUserVisibleHint call
 * updateAccessibility.
 */
package com.ixlevan.android.whatsnew;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.ActivityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WhatsNewPagerFragment extends Fragment
{
    /**
     * Stored because setUserVisibleHint can run before the view exists; updateAccessibility
     * applies it once webView is set.
     */
    private boolean userVisible;
    private WebView webView;
    /**
     * Both ids are filled in onViewCreated from the argument array; an image id of 0 means the
     * page has no image.
     */
    int imageResId;
    int titleResId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.whats_new_pager_fragment, container, false);

        if (rootView == null)
        {
            throw new NullPointerException("whats_new_pager_fragment layout can't be inflated");
        }

        // onViewCreated reads the arguments without a null check, so a fragment created without
        // them is rejected here.
        if (getArguments() == null)
        {
            throw new IllegalArgumentException("can't start WhatsNewPagerFragment fragment without parameters");
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // getInt yields 0 when the key is absent.
        int imageArrayId = getArguments().getInt("com.ixlevan.android.intent.extra.WHATS_NEW_FRAGMENT_IMAGE_RES_ID");

        TypedArray screenResources = getResources().obtainTypedArray(imageArrayId);
        imageResId = screenResources.getResourceId(0, 0);
        titleResId = screenResources.getResourceId(1, 0);
        screenResources.recycle();

        ImageView imageView = (ImageView) view.findViewById(R.id.whats_new_fragment_image);
        if (imageResId != 0)
        {
            imageView.setImageResource(imageResId);
        }

        webView = (WebView) view.findViewById(R.id.webView);
        webView.cancelLongPress();

        String textContent = loadHtmlContent();
        if (!TextUtils.isEmpty(textContent))
        {
            WebView showVersionInfo = webView;
            g.a(showVersionInfo);
            showVersionInfo.loadDataWithBaseURL(null, textContent, "text/html", "utf-8", null);
        }
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        // Consuming every touch event stops the WebView from scrolling, selecting text or
        // following links, so the page shows only what fits.
        View.OnTouchListener touchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        };
        webView.setOnTouchListener(touchListener);

        // The image view is removed from layout entirely when there is no image, instead of
        // leaving an empty gap.
        imageView.setVisibility(imageResId == 0 ? View.GONE : View.VISIBLE);
        updateAccessibility();
    }


    private static class AssetLoader
    {

        /**
         * Reads the asset through the class loader under an "assets/" path, which returns null
         * rather than throwing when the file is not found.
         */
        public InputStream openAsset(String filename) throws IOException
        {
            return getClass().getClassLoader().getResourceAsStream("assets/" + filename);
        }
    }

    @SuppressWarnings("deprecation")
    private String loadHtmlContent()
    {
        StringBuilder buf = new StringBuilder();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;

        Logger3.verbose("[RC]WhatsNewPagerFragment", "WhatsNewPagerFragment density=" + density);

        InputStream in = null;
        try
        {
            if (ActivityUtils.isTablet())
            {
                in = new AssetLoader().openAsset("product_tour_for_tablet.html");
            }
            else
            {
                if (density == 1.5f)
                {
                    //load hdpi
                    in = new AssetLoader().openAsset("product_tour_for_hdpi_device.html");
                }
                else
                {
                    //load default
                    in = new AssetLoader().openAsset("product_tour.html");
                }
            }

            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null)
            {
                buf.append(line).append("\r\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        String knownTitle = getString(titleResId);
        buf.append(knownTitle);
        String extractedTitle = extractTitle(knownTitle);
        // replaceFirst treats the accessibility string as a regular expression and the extracted
        // title as a replacement pattern, so only the first match changes and any $ or backslash
        // in the title is interpreted specially.
        return buf.toString().replaceFirst(getString(R.string.accessibility_product_tour), extractedTitle);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        updateAccessibility();

    }

    private void updateAccessibility()
    {
        // Skipped while the view does not exist yet; onViewCreated calls this again once webView
        // is set.
        if (webView != null)
        {
            // Only the visible page is exposed to accessibility services and takes focus, so a
            // screen reader does not read neighbouring pages kept alive by the pager.
            if (userVisible)
            {
                webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                webView.requestFocus();
            }
            else
            {
                webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        System.gc();
    }

    private String extractTitle(String value)
    {
        // Returns the text between the first Title div opening tag and the first closing div tag,
        // or an empty string when the opening tag is absent; for "<div class=Title>New
        // calls</div>" the result is "New calls".
        final String start = "<div class=Title>";
        final String finish = "</div>";
        String resultTitle = "";

        if (value.contains(start))
        {
            int startPos = value.indexOf(start);
            resultTitle = value.substring(start.length() + startPos, value.indexOf(finish));
        }
        return resultTitle;
    }
}

// Stand-in for the AppDynamics mobile agent's obfuscated instrumentation hooks
// (com.appdynamics.eumagent.runtime.g). The agent's byte-code rewriting put these calls in front of
// the real framework calls: the listener hooks hand the listener on to the view's own setter (or no
// button would answer), the HTTP hook executes the request; the lifecycle, web view and connection
// hooks only report to the agent and do nothing here.
package com.appdynamics.eumagent.runtime;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class g {
    public static void a(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public static void a(View view, View.OnFocusChangeListener listener) {
        view.setOnFocusChangeListener(listener);
    }

    public static void a(AdapterView<?> view, AdapterView.OnItemClickListener listener) {
        view.setOnItemClickListener(listener);
    }

    public static HttpResponse a(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public static void a(Activity activity) { }
    public static void b(Activity activity) { }
    public static void c(Activity activity) { }
    public static void d(Activity activity) { }
    public static void e(Activity activity) { }
    public static void f(Activity activity) { }
    public static void a(Activity activity, Bundle savedInstanceState) { }
    public static void a(Activity activity, MotionEvent event) { }
    public static void a(Activity activity, Configuration configuration) { }

    public static void a(WebView webView) { }
    public static void a(WebViewClient client, WebView view, String url) { }

    public static void a(URLConnection connection) { }
    public static void c(HttpURLConnection connection) { }
    public static void a(HttpURLConnection connection, IOException e) { }
}

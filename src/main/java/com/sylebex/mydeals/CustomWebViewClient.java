/*
 * Drives the WebView that WebActivity hosts. Load errors send the user to ConnectivityActivity,
 * finished loads hide the progress bar and welcome texts, and clicked links are sorted into in-app
 * loads or external views. The client reads and writes WebActivity's pendingNotification and
 * pendingExtras, so a call-to-action dialog that WebActivity.onResume deferred is shown here after
 * the second page finish. Portal links carrying an auth token or a sign-out flag update the
 * "application_settings" preferences and CustomApplication's membership or device info. The
 * activity field must be set before the client is attached, as WebActivity.onCreate does.
 */
package com.sylebex.mydeals;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.access.mbdeals.R;
import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.notification.NotificationHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class CustomWebViewClient extends WebViewClient {
    WebActivity activity;

    /**
     * Counts finished loads and starts at 1. Trace: the first finish does not match and leaves it
     * at 2. A second finish with a pending notification shows the dialog, resets to 0, then
     * increments to 1, so the next match again falls on the second finish after it.
     */
    int pageLoadCount = 1;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Handles the Android M and later error callback; the older overload below does the same,
        // so both API levels land on the offline screen.
        Intent intent = new Intent(activity, ConnectivityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // These views are looked up and hidden on every page finish, not just the first one.
        ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        TextView text1 = activity.findViewById(R.id.welcome_text_1);
        TextView text2 = activity.findViewById(R.id.welcome_text_2);

        text1.setVisibility(View.GONE);
        text2.setVisibility(View.GONE);

        // process a pending notification on the second page load
        if (pageLoadCount == 2 && activity.pendingNotification) {

            NotificationHelper
                    .showActionDialog(activity.pendingExtras, activity.activityContext, activity.webView);
            activity.pendingNotification = false;
            pageLoadCount = 0;
        }

        pageLoadCount++;

    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Intent intent = new Intent(activity, ConnectivityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Context context = view.getContext();
        // Parsed before decoding. Both this raw form and the decoded form must pass isPortalUrl,
        // so a link whose host differs once decoded fails one check and is opened outside the app.
        Uri requestUri = Uri.parse(url);

        try {
            // If decoding throws, url stays undecoded and the checks below run on the raw text.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.parse(url);

        if(isPortalUrl(requestUri) && isPortalUrl(uri)){
            // The contains checks run on the decoded text, so an encoded marker also matches.
            // Returning true stops the WebView from loading the link itself.
            if(url.contains("/redirect")){
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            // The token is saved and also passed to syncMembership; returning false lets the
            // WebView go on loading the page.
            if(url.contains("?native_auth_token=")){
                String nativeAuthToken = uri.getQueryParameter("native_auth_token");

                SharedPreferences settings = getAppSettings();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("token", nativeAuthToken);
                editor.putBoolean("is_first_launch", false);
                editor.apply();

                CustomApplication.syncMembership(settings, nativeAuthToken);
                return false;
            }

            // clear() wipes every key, including the token. is_first_launch is put back as false
            // in the same edit, so MainRouterActivity adds no first-launch parameter after
            // sign-out.
            if(url.contains("?sign-out=true")){
                SharedPreferences settings = getAppSettings();
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.putBoolean("is_first_launch", false).apply();

                CustomApplication.clearDeviceInfo();
                Intent intent = new Intent(view.getContext(), MainRouterActivity.class);
                context.startActivity(intent);
                // Opens the router and closes the web screen; returning false still lets the
                // sign-out page load in the closing WebView.
                activity.finish();
                return false;
            }

            return false;
        }

        // Anything that is not https on the portal host, including plain http portal links, opens
        // in an external viewer.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }

    private SharedPreferences getAppSettings(){
        return activity.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
    }

    /**
     * Scheme and host compare case-insensitively; port, path and query are not checked.
     */
    private static boolean isPortalUrl(Uri uri){
        return "https".equalsIgnoreCase(uri.getScheme())
                && "app.portal.example".equalsIgnoreCase(uri.getHost());
    }
}

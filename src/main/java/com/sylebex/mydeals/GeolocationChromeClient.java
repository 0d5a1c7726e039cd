/*
 * Answers the WebView's geolocation prompts for WebActivity. Each prompt asks the activity to
 * request location permissions if they are missing. It then grants the requesting origin for this
 * request only, with retain set to false. The activity field must be set before use, as
 * WebActivity.onCreate does.
 */
package com.sylebex.mydeals;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Handles onGeolocationPermissionsShowPrompt, so the app can request permissions for getting
 * the device location.
 */
class GeolocationChromeClient extends WebChromeClient {
    WebActivity activity;


    @Override
    public void onProgressChanged(WebView view, int newProgress) {

    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        activity.requestLocationPermission();

        callback.invoke(origin, true, false);
    }
}

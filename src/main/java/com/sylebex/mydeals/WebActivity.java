/*
 * Hosts the app's WebView and the notification call-to-action flow. onCreate picks the start URL,
 * either the "URL" extra or a sign-in URL when CustomApplication has a device token. It then wires
 * CustomWebViewClient and GeolocationChromeClient to this activity. Static fields share the
 * WebView, this context and a pending notification with those clients and NotificationHelper, so
 * the client can show a deferred dialog once the page has loaded. onResume refreshes location,
 * device info and notification state, and listens for local "my-integer" broadcasts until onPause.
 */
package com.sylebex.mydeals;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.access.mbdeals.R;
import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.location.LocationTracker;
import com.sylebex.mydeals.notification.NotificationHelper;
import com.google.android.material.snackbar.Snackbar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WebActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static Context activityContext;

    /**
     * Set in onResume when a call to action must wait; CustomWebViewClient shows the dialog on its
     * second page finish and then clears this.
     */
    public static boolean pendingNotification;
    public static Bundle pendingExtras;

    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    public static WebView webView;
    public String url;
    public String pushUrl;
    LocationTracker locationHelper;
    int counter = 1;
    /**
     * True when the launching intent carried call_to_action or initLocation handled a pushUrl;
     * onResume then defers the dialog instead of showing it.
     */
    public boolean callToActionPending = false;

    @Override
    protected void onDestroy() {

        super.onDestroy();
        resumed = false;
    }

    boolean resumed = false;

    /**
     * Registered in onResume and removed in onPause, so these broadcasts arrive only while the
     * screen is in front.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationHelper.showActionDialog(intent.getExtras(), WebActivity.this, webView);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        url = getIntent().getExtras().getString("URL");

        activityContext = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pushUrl = extras.getString("pushURL", null);

            if (extras.getString("call_to_action") != null) {

                callToActionPending = true;
            }
            CustomApplication app = (CustomApplication) getApplication();
            String queryString = app.buildQueryString();
            String token = app.populateDeviceInfo();

            // A non-empty device token replaces the passed URL with the sign-in URL, built the
            // same way as in MainRouterActivity.
            if (!token.isEmpty()) {

                url = "https://app.portal.example/sign-in?token=" + token + queryString;
            }
        }

        setContentView(R.layout.activity_web);

        webView = this.findViewById(R.id.activity_web_webview);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and geolocation are on for the portal pages; geolocation prompts
        // go to GeolocationChromeClient.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(false);
        webSettings.setGeolocationEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        CustomWebViewClient customWebViewClient = new CustomWebViewClient();
        // Both clients keep a back reference to this activity and must get it before the first
        // load starts.
        customWebViewClient.activity = this;

        webView.setWebViewClient(customWebViewClient);

        GeolocationChromeClient chromeClient = new GeolocationChromeClient();
        chromeClient.activity = this;
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(url);
        getWindow().setBackgroundDrawableResource(R.drawable.background);
    }

    /**
     * Called from onResume only when location is permitted; copies one fix into
     * CustomApplication's static coordinates, or shows the settings prompt.
     */
    private void initLocation() {

        locationHelper = new LocationTracker(WebActivity.this);

        if (locationHelper.isLocationAvailable()) {
            double latitude = locationHelper.getLatitude();
            double longitude = locationHelper.getLongitude();
            CustomApplication.longitude = longitude;
            CustomApplication.latitude = latitude;
        } else {
            // can't get location
            locationHelper.showSettingsAlert();
        }

        // Runs before the call-to-action check in onResume. Setting callToActionPending therefore
        // makes that check defer its own dialog, while the dialog for the launch extras shows here
        // right away.
        if (pushUrl != null) {

            callToActionPending = true;

            NotificationHelper.showActionDialog(getIntent().getExtras(), this, webView);

        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is no
        // history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void requestLocationPermission(){
        int coarseLocationPermissionState = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermissionState = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION);

        // A request starts if either coarse or fine location is missing.
        if(coarseLocationPermissionState != PackageManager.PERMISSION_GRANTED ||
                fineLocationPermissionState != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissions();
        }
    }

    public void requestLocationPermissions(){
        // The rationale Snackbar appears when the system reports either permission was denied
        // before; its OK action makes the same request.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {

            Snackbar snackbar = Snackbar.make(
                    webView, R.string.text_location_permission,
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request permission. It's possible this can be auto answered if device policy
                    // sets the permission in a given state or the user denied the request
                    // previously and ticked the 'Don't ask again' checkbox.
                    ActivityCompat.requestPermissions(WebActivity.this, LOCATION_PERMISSIONS, 0);
                }
            });
            snackbar.show();

        } else {

            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 0 is the one both request paths above use; other codes get the default handling.
        if (requestCode == 0) {

            if (PermissionUtils.allGranted(grantResults)) {

                Snackbar.make(webView,
                        "Location permissions have been granted.",
                        Snackbar.LENGTH_SHORT)
                        .show();
            } else {

                Snackbar.make(webView,
                        "Permissions were not granted.",
                        Snackbar.LENGTH_SHORT)
                        .show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        ShortcutBadger.removeCount(this);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Removes every notification the app has posted once this screen is in front.
        notificationManager.cancelAll();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("my-integer"));

        CustomApplication.attachActivity(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initLocation();
            }
        } else {
            initLocation();
        }

        // Hides the soft keyboard if a view kept focus across the pause.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (CustomApplication.isNotEmpty(((CustomApplication) getApplication()).populateDeviceInfo())) {
            refreshAppState();
        }

        // call_to_action is read from the "NotificationPref" preferences, not from the intent, on
        // every resume.
        SharedPreferences settings = getSharedPreferences("NotificationPref", MODE_PRIVATE);

        String callToAction = settings.getString("call_to_action", "");

        // Saved for CustomWebViewClient, which passes these extras to the dialog when it shows a
        // deferred notification.
        pendingExtras = getIntent().getExtras();

        if (callToAction != null && !callToAction.isEmpty()) {

            // Trace: when the activity is launched with call_to_action in the intent,
            // callToActionPending is true, so pendingNotification is set and the dialog waits for
            // the second page finish. On a later resume the flag is false, and the dialog shows at
            // once.
            if (callToActionPending) {
                pendingNotification = true;
            } else {
                NotificationHelper.showActionDialog(pendingExtras, activityContext, webView);
            }

            // Clearing the flag and the intent extra keeps the next resume from deferring again.
            callToActionPending = false;
            getIntent().removeExtra("call_to_action");
        }
    }

    @Override
    protected void onPause() {

        // Ends the listening started in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // onResume makes a new tracker each time, so this one's updates end here.
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
        super.onPause();

        CustomApplication.detachActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // extras is dereferenced directly, so every intent delivered here must carry extras.
        boolean keyExists = extras.containsKey("call_to_action_link");

        if (keyExists) {
            // Shows the dialog at once with the new intent's extras, not the stored pendingExtras.
            NotificationHelper.showActionDialog(extras, this, webView);
            getIntent().removeExtra("call_to_action_link");
        }
    }

    /**
     * Uploads device info through CustomApplication; onResume calls this whenever a device token
     * exists.
     */
    public void refreshAppState() {
        CustomApplication app = (CustomApplication) getApplication();
        app.uploadDeviceInfo();
    }
}

package com.sylebex.mydeals;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.sylebex.mydeals.application.CustomApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;
    private String udid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The ANDROID_ID Robolectric reports; the tests expect the app to use this same value as
        // its udid.
        udid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // commit rather than apply, so the preferences are empty before any activity reads them.
        settings().edit().clear().commit();
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("application_settings", 0);
    }

    /**
     * Parameters the app appends to its portal URLs; the leading & is kept, so after a token the
     * URL reads "sign-in?token=tok-1&android=true...&udid=" plus the ANDROID_ID.
     */
    private String query() {
        return "&android=true&software_name=deals&software_version=3.5.0"
                + "&software_identifier=com.access.mbdeals&udid=" + udid;
    }

    /**
     * setup runs the lifecycle through resume, so all the router does on launch has happened when
     * it returns.
     */
    private static MainRouterActivity launchRouter() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainRouterActivity.class, launch).setup().get();
    }

    /**
     * Depth-first, returning the first Button in child order, or null if the tree has none.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void startLoadsSavedDeviceInfoAndShowsSignIn() {
        assertTrue(app instanceof CustomApplication);
        settings().edit().putString("member_id", "1001").putString("email", "a@mail.example").commit();

        MainRouterActivity router = launchRouter();

        assertEquals("1001", CustomApplication.deviceInfo.getMemberId());
        assertEquals("a@mail.example", CustomApplication.deviceInfo.getEmail());
        assertEquals(udid, CustomApplication.deviceInfo.getUdid());
        // Launch sets imported in the same preferences.
        assertTrue(settings().getBoolean("imported", false));
        Button signIn = findButton(router.findViewById(android.R.id.content));
        assertEquals("Sign in", signIn.getText().toString());
        // The first activity the router starts is the runtime permission request, and the router
        // stays open behind it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(router).getNextStartedActivity().getAction());
        assertFalse(router.isFinishing());
    }

    @Test
    public void signInOpensNewSessionPageWithQueryString() {
        MainRouterActivity router = launchRouter();
        // Takes off the permission request so the next call returns what the click starts.
        shadowOf(router).getNextStartedActivity();

        findButton(router.findViewById(android.R.id.content)).performClick();

        Intent web = shadowOf(router).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // first_launch=true is added while is_first_launch is absent, as after setUp's clear.
        assertEquals("https://app.portal.example/native_sessions/new?" + query() + "&first_launch=true",
                web.getStringExtra("URL"));
        assertTrue(router.isFinishing());

        // With is_first_launch saved as false the same sign-in leaves first_launch out; signIn is
        // called directly with a null view, so it works without one.
        settings().edit().putBoolean("is_first_launch", false).commit();
        router = launchRouter();
        shadowOf(router).getNextStartedActivity();
        router.signIn(null);
        assertEquals("https://app.portal.example/native_sessions/new?" + query(),
                shadowOf(router).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void savedTokenOpensSignInUrlAndUploadsDevice() throws Exception {
        // Started before launch because the router sends the device upload as part of launching.
        StandIn.start();
        settings().edit().putString("token", "tok-1").putString("member_id", "2002")
                .putString("email", "b@mail.example").commit();

        MainRouterActivity router = launchRouter();
        shadowOf(router).getNextStartedActivity();

        Intent web = shadowOf(router).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // A saved token skips the button: the router goes straight to the sign-in URL with the
        // token first and the query after it.
        assertEquals("https://app.portal.example/sign-in?token=tok-1" + query(), web.getStringExtra("URL"));
        assertTrue(router.isFinishing());
        // Matches a record line by method, Host header and path, and by the email field in its
        // JSON body.
        StandIn.await("POST api.example /v1/members/2002/devices", "\"email\":\"b@mail.example\"");
    }

    @Test
    public void webScreenLoadsUrlWithItsClientsAndGoesBack() {
        String url = "https://app.portal.example/native_sessions/new?" + query();
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL", url)).setup();
        WebView webView = controller.get().findViewById(com.access.mbdeals.R.id.activity_web_webview);
        ShadowWebView shadowWebView = shadowOf(webView);

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(shadowWebView.getWebViewClient() instanceof CustomWebViewClient);
        assertTrue(shadowWebView.getWebChromeClient() instanceof GeolocationChromeClient);
        assertEquals(url, shadowWebView.getLastLoadedUrl());

        // Back steps back once in the page history while there is one, and finishes the screen
        // only when there is none.
        shadowWebView.setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        shadowWebView.setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());

        // With a saved token the screen loads the sign-in URL for that token instead of the URL in
        // its extra.
        settings().edit().putString("token", "tok-2").commit();
        WebActivity signedIn = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL", url)).setup().get();
        assertEquals("https://app.portal.example/sign-in?token=tok-2" + query(),
                shadowOf(signedIn.webView).getLastLoadedUrl());
        assertNotNull(signedIn.webView.getWebChromeClient());
    }
}

/*
 * Drives WebActivity's WebViewClient directly to check how portal links are routed: sign-out,
 * links opened outside the app, links kept in the WebView, page completion and load errors. setUp
 * builds the activity, takes its client from the shadow WebView and drains any start from setup.
 * After that, every started intent a test reads was caused by the call under test.
 */
package com.sylebex.mydeals;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.access.mbdeals.R;
import com.sylebex.mydeals.application.CustomApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalLinksTest {
    private Application app;
    private WebActivity web;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL", "https://app.portal.example/")).setup().get();
        webView = web.findViewById(R.id.activity_web_webview);
        client = shadowOf(webView).getWebViewClient();
        // Discards whatever setup started, so later getNextStartedActivity calls see only what the
        // test itself triggers.
        shadowOf(web).getNextStartedActivity();
    }

    private void assertOpensOutside(String url) {
        // True means the WebView does not load the link; instead an ACTION_VIEW intent carries the
        // same URL outward.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(url, outside.getDataString());
    }

    @Test
    public void signOutClearsSettingsAndDeviceInfoAndReturnsToLauncher() {
        SharedPreferences settings = app.getSharedPreferences("application_settings", 0);
        settings.edit().putString("token", "tok-1").putString("email", "a@mail.example").commit();
        CustomApplication.deviceInfo.setEmail("a@mail.example");

        // The sign-out link returns false, yet it still clears the stored token and email and
        // returns to the launcher.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.portal.example/account?sign-out=true"));

        assertNull(settings.getString("token", null));
        assertNull(settings.getString("email", null));
        assertFalse(settings.getBoolean("is_first_launch", true));
        // The device info email is reset to an empty string, not null.
        assertEquals("", CustomApplication.deviceInfo.getEmail());
        assertEquals(MainRouterActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void redirectAndOtherSitesOpenOutsidePortalLinksStay() {
        assertOpensOutside("https://app.portal.example/redirect?to=shop");
        assertOpensOutside("https://shop.example/deal");
        // The portal host over plain http also goes outside, so only https portal pages other than
        // redirect stay inside.
        assertOpensOutside("http://app.portal.example/offers");

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.portal.example/offers"));
        // A link that stays inside starts no activity at all.
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void finishedPageHidesProgressAndWelcomeTexts() {
        client.onPageFinished(webView, "https://app.portal.example/");

        assertEquals(View.INVISIBLE, web.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.welcome_text_1).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.welcome_text_2).getVisibility());
    }

    @Test
    public void loadErrorOpensOfflineScreen() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://app.portal.example/");

        Intent offline = shadowOf(web).getNextStartedActivity();
        assertEquals(ConnectivityActivity.class.getName(), offline.getComponent().getClassName());
        // NEW_TASK is set on the intent that opens the offline screen.
        assertTrue((offline.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

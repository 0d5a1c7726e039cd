/*
 * Follows a push message from arrival to the action dialog's buttons. deliver hands a raw FCM
 * intent to MyFirebaseMessagingService and runs the main looper. The payload is saved in the
 * "NotificationPref" preferences. If a WebActivity is visible, a dialog is shown. Otherwise a
 * notification is posted, and a later WebActivity start or resume reads the saved payload to show
 * the dialog. setUp resets the static attached activity and the pending flag, so earlier tests do
 * not decide which path is taken.
 */
package com.sylebex.mydeals;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.firebase.MyFirebaseInstanceIDService;
import com.sylebex.mydeals.firebase.MyFirebaseMessagingService;
import com.sylebex.mydeals.firebase.RegistrationIntentService;
import com.sylebex.mydeals.notification.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String NATIVE_LINK = "https://native.app.example/offers/9";
    private Application app;
    private SharedPreferences payload;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        payload = app.getSharedPreferences("NotificationPref", Context.MODE_PRIVATE);
        CustomApplication.detachActivity();
        WebActivity.pendingNotification = false;
    }

    /** The raw intent that FCM hands the service: the notification part under its gcm.n. keys. */
    private static Intent fcmIntent(String link) {
        // The title and body use the gcm.n. notification keys, while the button labels, link and
        // two ping URLs travel as plain data extras.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Lunch deal").putExtra("gcm.n.body", "Two for one")
                .putExtra("call_to_action", "Show me").putExtra("dismiss_action", "Later")
                .putExtra("call_to_action_link", link)
                .putExtra("positive_url", "https://api.example/pings/yes")
                .putExtra("negative_url", "https://api.example/pings/no");
    }

    private static void deliver(Intent intent) {
        // The intent is handed to the service directly. Idling then runs any dialog work the
        // service posted to the main thread.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().handleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<WebActivity> openWeb(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent.putExtra("URL", "https://app.portal.example/")).setup();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog is still the latest one, so only a showing dialog counts; null means
        // nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void assertDialog(AlertDialog dialog) {
        assertEquals("Lunch deal", shadowOf(dialog).getTitle().toString());
        assertEquals("Two for one", shadowOf(dialog).getMessage().toString());
        assertEquals("Show me", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void pushWhileVisibleSavesPayloadAndShowsActionDialog() {
        // Setup leaves the web screen visible, so the push shows the dialog instead of a
        // notification.
        openWeb(new Intent(app, WebActivity.class));

        deliver(fcmIntent(NATIVE_LINK));

        assertEquals("Lunch deal", payload.getString("title", ""));
        assertEquals(NATIVE_LINK, payload.getString("call_to_action_link", ""));
        assertEquals("https://api.example/pings/no", payload.getString("negative_url", ""));
        assertDialog(shownDialog());
    }

    @Test
    public void pushWhileHiddenPostsNotificationThatOpensPendingDialog() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        launcher.activityInfo.name = "launcher.example.Badges";
        // A receiver is registered for the badge update action so the badge broadcast has
        // somewhere to go; its count after one push is 1.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        deliver(fcmIntent(NATIVE_LINK));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("access_channel", notification.getChannelId());
        assertEquals("Lunch deal", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two for one", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        assertNull(shownDialog());

        // The tap intent targets WebActivity and carries the link, which is how the pending dialog
        // reaches the next web screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(NATIVE_LINK, tap.getStringExtra("call_to_action_link"));
        openWeb(tap);

        // Opening the web screen from the tap clears posted notifications but does not show the
        // dialog yet.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertNull(shownDialog());
        WebViewClient client = shadowOf(WebActivity.webView).getWebViewClient();
        client.onPageFinished(WebActivity.webView, "https://app.portal.example/");
        // A finished load of the root portal page does not bring up the pending dialog; a later
        // finished page does.
        assertNull(shownDialog());
        client.onPageFinished(WebActivity.webView, "https://app.portal.example/home");
        assertDialog(shownDialog());
    }

    @Test
    public void resumeUploadsWhenSignedInAndShowsStoredDialog() throws Exception {
        StandIn.start();
        // Stored token, member id and email mark the user as signed in, so opening the web screen
        // also uploads the device with that email.
        app.getSharedPreferences("application_settings", 0).edit().putString("token", "tok-3")
                .putString("member_id", "3003").putString("email", "c@mail.example").commit();
        payload.edit().putString("title", "Lunch deal").putString("body", "Two for one")
                .putString("call_to_action", "Show me").putString("dismiss_action", "Later")
                .putString("call_to_action_link", NATIVE_LINK).commit();

        ActivityController<WebActivity> web = openWeb(new Intent(app, WebActivity.class));

        assertDialog(shownDialog());
        StandIn.await("POST api.example /v1/members/3003/devices", "\"email\":\"c@mail.example\"");

        shownDialog().dismiss();
        // A new intent carrying a link shows the action dialog again after the first one was
        // dismissed.
        web.newIntent(new Intent(app, WebActivity.class).putExtra("call_to_action_link", NATIVE_LINK));
        assertDialog(shownDialog());
    }

    @Test
    public void actionDialogButtonsOpenLinkPingAndClearPayload() throws Exception {
        StandIn.start();
        WebActivity web = openWeb(new Intent(app, WebActivity.class)).get();
        // The extras are taken before delivery, so the same values can be passed to
        // showActionDialog after the delivered dialog is dismissed.
        Bundle extras = fcmIntent(NATIVE_LINK).getExtras();
        deliver(fcmIntent(NATIVE_LINK));
        shownDialog().dismiss();

        NotificationHelper.showActionDialog(extras, web, WebActivity.webView);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button loads a native link in the app's own WebView, empties the saved
        // payload and sends a PUT to the positive ping URL.
        assertEquals(NATIVE_LINK, shadowOf(WebActivity.webView).getLastLoadedUrl());
        assertTrue(payload.getAll().isEmpty());
        StandIn.await("PUT api.example /pings/yes 200");

        deliver(fcmIntent(NATIVE_LINK));
        AlertDialog dialog = shownDialog();
        // The negative button closes the dialog, empties the payload and sends a PUT to the
        // negative ping URL.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertTrue(payload.getAll().isEmpty());
        StandIn.await("PUT api.example /pings/no 200");
    }

    @Test
    public void actionDialogOpensOtherLinksOutsideAndSkipsEmptyLink() {
        WebActivity web = openWeb(new Intent(app, WebActivity.class)).get();
        shadowOf(web).getNextStartedActivity();
        // A link outside the native host is opened with ACTION_VIEW rather than loaded in the
        // WebView.
        payload.edit().putString("call_to_action_link", "https://shop.example/deal").commit();

        NotificationHelper.showActionDialog(fcmIntent("https://shop.example/deal").getExtras(), web, WebActivity.webView);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shop.example/deal", outside.getDataString());

        // An empty call-to-action link shows no dialog.
        NotificationHelper.showActionDialog(fcmIntent("").getExtras(), web, WebActivity.webView);
        assertNull(shownDialog());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // startCommand is given zero flags and start id 1. The instance-id event must start
        // RegistrationIntentService.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }
}

/*
 * Checks how the app reacts to losing and regaining the network and how it obtains and releases
 * location. setNetwork sets the shadow connectivity state. connectivityChanged then sends the
 * system broadcast and runs the main looper, so receivers act before the asserts. The location
 * tests grant or withhold permission and enable or disable providers before building an activity,
 * because the activity reads that state during setup.
 */
package com.sylebex.mydeals;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.access.mbdeals.R;
import com.sylebex.mydeals.application.CustomApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityLocationTest {
    /**
     * Custom action that the app broadcasts when the network returns; one test sends it and
     * another looks for it among the sent broadcasts.
     */
    private static final String RESTORED = "com.sylebex.mydeals.CONNECTION_RESTORED";
    private Application app;
    private ShadowConnectivityManager network;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // CustomApplication keeps static state across tests in the same process. Detaching first
        // matters for receiverActsOnlyWhileAScreenIsVisible, whose first step expects no screen to
        // be attached.
        CustomApplication.detachActivity();
    }

    private void setNetwork(boolean connected) {
        // A disconnected Wi-Fi entry is still registered, but the active network becomes null.
        // That null is what the app reads as being offline.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // newInstance takes no type name argument, so the name is set on the field directly.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Clearing first leaves this Wi-Fi entry as the only network, whatever an earlier call
        // registered.
        network.clearAllNetworks();
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        network.setActiveNetworkInfo(connected ? wifi : null);
    }

    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before
        // control returns to the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<ConnectivityActivity> openOffline() {
        // setup() takes the activity through create, start and resume, so it counts as visible.
        // The URL extra is what the screen passes on when it reopens the web screen.
        return Robolectric.buildActivity(ConnectivityActivity.class,
                new Intent().putExtra("URL", "https://app.portal.example/offers")).setup();
    }

    @Test
    public void retryClosesOfflineScreenOnlyWithNetwork() {
        ConnectivityActivity offline = openOffline().get();
        setNetwork(false);
        // Retrying while offline must leave the screen open.
        offline.findViewById(R.id.mybutton).performClick();
        assertFalse(offline.isFinishing());

        setNetwork(true);
        offline.findViewById(R.id.mybutton).performClick();
        ImageView status = offline.findViewById(R.id.networkStatusImageView);
        // getCreatedFromResId tells which drawable resource the status image was given, here the
        // network-on image shown after a successful retry.
        assertEquals(R.drawable.network_on, shadowOf(status.getBackground()).getCreatedFromResId());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void restoredBroadcastReopensWebScreenWithGivenUrl() {
        ConnectivityActivity offline = openOffline().get();

        // The offline screen's receiver handles this action. It starts WebActivity with the URL it
        // was opened with and finishes itself.
        app.sendBroadcast(new Intent(RESTORED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent web = shadowOf(offline).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.portal.example/offers", web.getStringExtra("URL"));
        assertTrue(offline.isFinishing());
    }

    @Test
    public void receiverActsOnlyWhileAScreenIsVisible() {
        setNetwork(false);
        connectivityChanged();
        // With no screen visible, the connectivity broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<ConnectivityActivity> visible = openOffline();
        connectivityChanged();
        // Now that an offline screen is visible and the network is down, the same broadcast starts
        // ConnectivityActivity.
        Intent offline = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectivityActivity.class.getName(), offline.getComponent().getClassName());

        setNetwork(true);
        connectivityChanged();
        List<String> actions = new ArrayList<>();
        // The restore broadcast is found among all intents the application sent, so its position
        // in that list does not matter.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains(RESTORED));
        assertTrue(visible.get().isFinishing());
    }

    @Test
    public void lastKnownFixReachesApplication() {
        // Fine location permission is granted before the router is built, because the router asks
        // for the last known fix while it sets up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        Robolectric.buildActivity(MainRouterActivity.class).setup();

        // The fix ends up in static fields on CustomApplication. A delta of zero requires the
        // exact value to pass through.
        assertEquals(52.5, CustomApplication.latitude, 0.0);
        assertEquals(13.4, CustomApplication.longitude, 0.0);
    }

    @Test
    public void locationUpdatesEndWhenScreensPauseOrEnd() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL", "https://app.portal.example/")).setup();
        // The count after setup is the baseline. A pause followed by resume must bring back
        // exactly that many listeners, not stack extra ones.
        int registered = locations.getLocationUpdateListeners().size();
        assertTrue(registered > 0);

        web.pause().resume();
        assertEquals(registered, locations.getLocationUpdateListeners().size());
        web.pause();
        // A pause on its own must remove every listener the web screen registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        ActivityController<MainRouterActivity> router = Robolectric.buildActivity(MainRouterActivity.class).setup();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        // The router's full teardown must also leave no listeners behind.
        router.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noProviderShowsGpsSettingsDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both network and GPS providers disabled, the router shows a dialog titled GPS
        // Settings. Its positive button opens the system location source settings.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        MainRouterActivity router = Robolectric.buildActivity(MainRouterActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("GPS Settings", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(router).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutPermissionRationaleDialogRequestsIt() {
        // The permission stays ungranted and a rationale is requested, so the router explains
        // first. No permission request starts until the dialog's positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        MainRouterActivity router = Robolectric.buildActivity(MainRouterActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_location_permission),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(router).getNextStartedActivity());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric models a runtime permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(router).getNextStartedActivity().getAction());
    }

    @Test
    public void webGeolocationPromptAsksBothPermissionsAndAnswerShowsSnackbar() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL", "https://app.portal.example/")).setup().get();
        List<Boolean> allowed = new ArrayList<>();
        // The callback records each allow value, so the test can check that the prompt was
        // answered and with what.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);

        // WebActivity.webView is static; the prompt goes straight to its chrome client.
        shadowOf(WebActivity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.portal.example", callback);

        Intent request = shadowOf(web).getNextStartedActivity();
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Coarse location is requested before fine, and the prompt is answered with allow even
        // before the user replies to the permission request.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        assertEquals(Arrays.asList(true), allowed);

        // Zero is PackageManager.PERMISSION_GRANTED and minus one is PERMISSION_DENIED. Both
        // grants give the granted message, while any single denial gives the other text.
        int[] granted = {0, 0};
        web.onRequestPermissionsResult(0, asked, granted);
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = web.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Location permissions have been granted.", snackbar.getText().toString());

        web.onRequestPermissionsResult(0, asked, new int[] {0, -1});
        shadowOf(Looper.getMainLooper()).idle();
        snackbar = web.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Permissions were not granted.", snackbar.getText().toString());
    }
}

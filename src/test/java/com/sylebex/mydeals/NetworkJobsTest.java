/*
 * Runs the app's network jobs and checks what they store and send: sign-in by a token in a link,
 * import of an older saved-data file, push registration and the membership sync task. setUp calls
 * StandIn.start before each test. The tests then compare the request lines passed to StandIn.await
 * and the values left in the "application_settings" preferences. The store helper builds
 * ObjectStore graphs through reflection because the class has no setter.
 */
package com.sylebex.mydeals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.firebase.RegistrationIntentService;
import com.sylebex.mydeals.model.Favorite;
import com.sylebex.mydeals.storage.ObjectStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        // Started for every test. The unreachable-server test calls StandIn.stop to make requests
        // fail.
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("application_settings", 0);
    }

    /** An ObjectStore as the older app wrote it; it has no setter of its own. */
    @SuppressWarnings("unchecked")
    private static ObjectStore store(Object... keysAndValues) throws Exception {
        ObjectStore store = new ObjectStore();
        // The private entries Hashtable is filled directly. Keys must be Strings, and an odd
        // argument count throws ArrayIndexOutOfBoundsException on the missing value. A null value
        // throws, because Hashtable rejects nulls.
        Field entries = ObjectStore.class.getDeclaredField("entries");
        entries.setAccessible(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            ((Hashtable<String, Object>) entries.get(store)).put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return store;
    }

    @Test
    public void signInTokenLinkSyncsMembershipThenUploadsDevice() throws Exception {
        // The Bluetooth adapter name becomes the name field of the uploaded device record.
        BluetoothAdapter.getDefaultAdapter().setName("Alice phone");
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL", "https://app.portal.example/")).setup().get();

        // A false return lets the WebView keep loading the page. The native_auth_token query
        // parameter starts the membership sync and then the device upload.
        boolean overridden = shadowOf(web.webView).getWebViewClient()
                .shouldOverrideUrlLoading(web.webView, "https://app.portal.example/home?native_auth_token=cvt-alice");

        assertFalse(overridden);
        // The expected line names the member and program ids from the sync reply, along with a 201
        // status.
        String upload = StandIn.await("POST api.example /v1/members/1001/devices?access_token=YOUR_ACCESS_TOKEN&program_id=41 201");
        assertTrue(upload.contains("\"email\":\"alice@mail.example\""));
        assertTrue(upload.contains("\"name\":\"Alice phone\""));
        assertEquals("cvt-alice", settings.getString("token", ""));
        assertFalse(settings.getBoolean("is_first_launch", true));
        assertEquals("org-7", settings.getString("organization_key", ""));
        assertEquals("prog-41", settings.getString("program_key", ""));
        assertEquals("mem-1001", settings.getString("member_key", ""));
        assertEquals("alice@mail.example", settings.getString("email", ""));
        // The same ids also end up on the static CustomApplication.deviceInfo.
        assertEquals("1001", CustomApplication.deviceInfo.getMemberId());
        assertEquals("41", CustomApplication.deviceInfo.getProgramId());
    }

    @Test
    public void importOfSavedDataStoresKeysAndPostsEachFavorite() throws Exception {
        List<Object> favorites = new ArrayList<>();
        // The first favorite has a merchant with photos and one coupon; the second has a merchant
        // only. Both must still be posted.
        favorites.add(store("merchant", store("locationIdentifier", "501", "photos", "a.jpg,b.jpg"), "redeemCount", "0",
                "coupons", new ArrayList<>(Arrays.asList(store("offerIdentifier", "9")))));
        favorites.add(store("merchant", store("locationIdentifier", "502"), "redeemCount", "0"));
        Favorite first = new Favorite();
        first.populate((ObjectStore) favorites.get(0));
        // populate splits the comma-separated photos value into a list of two entries.
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), first.merchant.photoList);
        Object saved = store("currentMember", store("memberIdentifier", "m-77",
                "organizationIdentifier", "org-7", "programIdentifier", "prog-41"), "favorites", favorites);
        // The graph is serialized into the app's private data directory under the name the router
        // looks for during import.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(app.getDir("data", Context.MODE_PRIVATE), "savedata.plist")))) {
            out.writeObject(saved);
        }

        Robolectric.buildActivity(MainRouterActivity.class).setup();

        assertEquals("m-77", settings.getString("member_key", ""));
        assertEquals("prog-41", settings.getString("program_key", ""));
        assertEquals("org-7", settings.getString("organization_key", ""));
        // The expected token is the SHA-1 of organization, program and member keys joined by
        // hyphens. The member part is expected in upper case: "m-77" appears as "M-77". With
        // "%040x", leading zero digits of the 20-byte digest are kept; BigInteger alone would drop
        // them.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("org-7-prog-41-M-77".getBytes("ISO-8859-1"));
        assertEquals(String.format("%040x", new BigInteger(1, digest)), settings.getString("token", ""));
        // One POST per favorite location, 501 then 502, each awaited together with its 201 status.
        for (String location : new String[] {"501", "502"}) {
            StandIn.await("POST members.service.example /v1/members/m-77/favorites/locations/" + location + "?&android=true", " 201\t");
        }
        StandIn.await("GET auth.service.example /v1/tokens?access_token=token_without_limit&program_key=prog-41&android=true");
    }

    @Test
    public void registrationPostsDeviceOnlyWithoutSavedPushToken() throws Exception {
        // Only program_id is stored. The member id part of the path therefore becomes the text
        // null, as the awaited line shows.
        settings.edit().putString("program_id", "41").commit();
        List<Intent> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("registrationComplete"));

        // handleIntent runs the service's work on the test thread, so the request and the local
        // broadcast happen before the next line.
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        StandIn.await("POST service.example /v1/members/null/devices?access_token=token_without_limit&program_id=41 201");
        assertEquals(1, completed.size());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("sentTokenToServer", false));

        // The count of received requests is taken before the second run. Once push_token is saved,
        // the service must send nothing and must not broadcast registrationComplete again.
        int before = StandIn.received().size();
        prefs.edit().putString("push_token", "saved").commit();
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        assertEquals(before, StandIn.received().size());
        assertEquals(1, completed.size());
    }

    @Test
    public void syncAnswersFalseOnUnknownTokenAndTrueOnMalformedMember() throws Exception {
        // get is bounded at ten seconds. An unknown token gets a 401 and the task answers false,
        // so no email is stored.
        assertFalse(new MembershipSyncTask("cvt-unknown", settings).execute().get(10, TimeUnit.SECONDS));
        StandIn.await("/api/v1/users/authenticate_by_cvt?cvt=cvt-unknown", " 401\t");
        assertNull(settings.getString("email", null));

        // A malformed member record still gives true. Nothing from it is stored, and the raw text
        // is logged at error level under the JSONResponse tag.
        assertTrue(new MembershipSyncTask("cvt-malformed", settings).execute().get(10, TimeUnit.SECONDS));
        assertNull(settings.getString("program_id", null));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("JSONResponse").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("JSONResponse").get(0).msg.contains("not-a-record"));
    }

    @Test
    public void syncAnswersFalseWhenServerIsUnreachable() throws Exception {
        StandIn.stop();
        // The longer timeout allows the connection attempt to fail before get returns.
        assertFalse(new MembershipSyncTask("cvt-alice", settings).execute().get(30, TimeUnit.SECONDS));
        assertNull(settings.getString("email", null));
    }
}

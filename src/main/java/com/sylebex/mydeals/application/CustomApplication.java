/*
 * Application subclass that starts analytics and crash reporting, then maintains one static
 * DeviceInfo that the app reads and updates. populateDeviceInfo fills it from the
 * application_settings preferences, which MembershipSyncTask writes, and from platform values.
 * clearDeviceInfo blanks the member fields, and uploadDeviceInfo posts the object as JSON through
 * the inner DeviceUploadTask. Static fields track the attached activity and coordinates, which the
 * upload copies into its payload. syncMembership starts a MembershipSyncTask, and its completion
 * triggers another upload.
 */
package com.sylebex.mydeals.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.access.mbdeals.R;
import com.sylebex.mydeals.MembershipSyncTask;
import com.sylebex.mydeals.model.DeviceInfo;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import io.fabric.sdk.android.Fabric;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CustomApplication extends Application {

    /**
     * Set by attachActivity and reset to null by detachActivity.
     */
    public static Activity currentActivity = null;
    private static boolean activityVisible = false; // Variable that will check the current activity state

    /**
     * DeviceUploadTask copies these into every payload; they stay 0.0 until other code assigns
     * them.
     */
    public static double longitude = 0.0;
    public static double latitude = 0.0;

    /**
     * One shared instance for the process. Every method here mutates it in place instead of
     * replacing it, so references held elsewhere stay current.
     */
    public static DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Set by attachActivity but never reset by detachActivity, so it records that some activity
     * attached at least once.
     */
    public static boolean activityLaunched = false;


    @Override
    public void onCreate() {
        super.onCreate();

        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.withLogEnabled(false);
        builder.build(this, getString(R.string.flurry_agent_key));

        // Crashlytics must be ready before loadDeviceInfo, which writes user identity into it. The
        // default FirebaseApp must also exist before FirebaseInstanceId.getInstance is called
        // there.
        Fabric.with(this, new Crashlytics());
        // Robolectric runs no content providers; on a phone this returns the provider's app.
        FirebaseApp.initializeApp(this);
        // Load and cache the device info object
        this.loadDeviceInfo();
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void attachActivity(Activity activity) {
        currentActivity = activity;
        activityVisible = true;
        activityLaunched = true;
    }

    public static void detachActivity() {
        activityVisible = false;
        currentActivity = null;
    }

    public SharedPreferences getPreferences(String path) {
        return this.getSharedPreferences(path, MODE_PRIVATE);
    }

    public SharedPreferences getSettingsPreferences() {
        return getPreferences("application_settings");
    }

    /**
     * s must be non-null, otherwise isEmpty throws NullPointerException.
     */
    public static boolean isNotEmpty(String s) {
        return !s.isEmpty() && !s.equals("");
    }

    /**
     * Returns a cached instance of device information
     *
     * @return a populated deviceinfo object
     */
    public DeviceInfo loadDeviceInfo() {
        // Re-reads everything on each call, so values saved to preferences since the last call are
        // picked up.
        populateDeviceInfo();
        return deviceInfo;
    }

    /**
     * Clears the device info data
     */
    public static void clearDeviceInfo() {
        // Only member and session fields are blanked; model, udid and other device fields stay.
        // The preferences are untouched, so the next populateDeviceInfo restores the saved member
        // values unless they are removed separately.
        deviceInfo.setMemberId("");
        deviceInfo.setMemberKey("");
        deviceInfo.setProgramKey("");
        deviceInfo.setProgramId("");
        deviceInfo.setProgramName("");
        deviceInfo.setOrganizationId("");
        deviceInfo.setSessionToken("");
        deviceInfo.setEmail("");
        deviceInfo.setOrganizationKey("");
        deviceInfo.setOrganizationName("");
        deviceInfo.setProvisioningMethod("");
        deviceInfo.setSignedIn(false);
    }

    /**
     * Retrieves the device properties and caches them on the instance
     *
     * @return the saved sign-in token, or an empty string
     */
    public String populateDeviceInfo() {
        // Get the stored application settings preferences
        SharedPreferences settings = getSettingsPreferences();
        // Get the timezone identifier
        TimeZone tz = TimeZone.getDefault();

        // Fill the device info object
        deviceInfo.setMemberId(settings.getString("member_id", ""));
        // Every lookup defaults to an empty string, so a fresh install gives blank fields rather
        // than nulls.
        deviceInfo.setMemberKey(settings.getString("member_key", ""));
        deviceInfo.setProgramKey(settings.getString("program_key", ""));
        deviceInfo.setProgramId(settings.getString("program_id", ""));
        deviceInfo.setProgramName(settings.getString("program_name", ""));
        deviceInfo.setOrganizationId(settings.getString("organization_id", ""));
        // The same token key supplies the return value.
        deviceInfo.setSessionToken(settings.getString("token", ""));
        deviceInfo.setEmail(settings.getString("email", ""));
        deviceInfo.setLocationTimeZone(tz.getID());
        deviceInfo.setOrganizationKey(settings.getString("organization_key", ""));
        deviceInfo.setOrganizationName(settings.getString("organization_name", ""));
        deviceInfo.setProvisioningMethod(settings.getString("provisioning_method", ""));
        deviceInfo.setDeviceModel(DeviceName.getDeviceName());
        deviceInfo.setDeviceType(this.isTablet(getApplicationContext()) ? "Tablet" : "Phone");
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setName(this.getBluetoothName());
        deviceInfo.setOs("Android");
        deviceInfo.setActive(true);
        // The legacy push token is always blank, and the Firebase token may be null if none has
        // been issued yet.
        deviceInfo.setPushToken("");
        deviceInfo.setFirebasePushToken(FirebaseInstanceId.getInstance().getToken());
        deviceInfo.setSoftwareVersion("3.5.0");
        // ANDROID_ID acts as udid. It is also the Crashlytics user id and the base of the fallback
        // email below.
        deviceInfo.setUdid(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setSoftwareIdentifier(getApplicationContext().getPackageName());
        deviceInfo.setSoftwareName(getApplicationContext().getString(R.string.app_name));
        deviceInfo.setGcmId(getApplicationContext().getString(R.string.gcm_defaultSenderId));

        // Update the crashlytics user information
        Crashlytics.setUserIdentifier(deviceInfo.getUdid());
        // With no stored email, Crashlytics gets a synthetic address made from the udid and a
        // fixed domain.
        Crashlytics.setUserEmail(TextUtils.isEmpty(deviceInfo.getEmail()) ? deviceInfo.getUdid()+"@device.example" : deviceInfo.getEmail());
        // The user name is the Bluetooth name set above.
        Crashlytics.setUserName(TextUtils.isEmpty(deviceInfo.getUserName()) ? "User not signed in" : deviceInfo.getUserName());
        return settings.getString("token", "");
    }

    /**
     * Formats an ISO timestamp
     *
     * @return an ISO-8601 style timestamp in the device's time zone
     */
    public String getIsoTimestamp() {
        // Both formatters use the same Date and are joined with a literal T. Z gives an offset
        // with no colon, so the time part looks like 14:05:09.123+0100. Locale.US keeps the digits
        // ASCII.
        Date now = new Date();
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dateToStr = formatDate.format(now)+"T";
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss.SSSZ", Locale.US);
        return dateToStr + formatTime.format(now);
    }

    private String getBluetoothName() {
        String deviceName;
        // getDefaultAdapter returns null on hardware without Bluetooth. The resulting exception,
        // like any other failure reading the name, falls back to the device's model name.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            deviceName = bluetoothAdapter.getName();
        }
        catch (Exception ex) {
            deviceName = DeviceName.getDeviceName();
        }
        return deviceName;
    }

    private boolean isTablet(Context context) {
        // Keeps only the size bits of screenLayout. LARGE and XLARGE count as tablets, SMALL and
        // NORMAL as phones.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Uploads device information when a user name and e-mail are set
     */
    public void uploadDeviceInfo() {
        // Both a user name and an email must be non-empty, so a DeviceInfo blanked by
        // clearDeviceInfo sends nothing.
        if (!TextUtils.isEmpty(deviceInfo.getUserName()) && !TextUtils.isEmpty(deviceInfo.getEmail())) {
            new DeviceUploadTask().execute();
        }
    }

    /**
     * An inner class, so it can call the enclosing application's getIsoTimestamp. Each task builds
     * its own OkHttpClient.
     */
    private class DeviceUploadTask extends AsyncTask<Void, Void, Boolean> {
        final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient httpClient = new OkHttpClient();

        @Override
        protected Boolean doInBackground(Void... params) {
            // Re-checked on the worker thread because the shared DeviceInfo can change between
            // execute and run; a skipped upload reports true.
            if (TextUtils.isEmpty(deviceInfo.getUserName())) {
                return true;
            }

            try {
                final String url = "https://api.example/v1/members/" + deviceInfo.getMemberId()
                        + "/devices" + "?access_token=YOUR_ACCESS_TOKEN&program_id=" + deviceInfo.getProgramId();
                final Gson gson = new Gson();
                // Coordinates and timestamps are written onto the shared object before
                // serialising, so they remain on it afterwards. createdAt and updatedAt come from
                // two clock reads and can differ slightly.
                deviceInfo.setLongitude(longitude);
                deviceInfo.setLatitude(latitude);
                deviceInfo.setCreatedAt(getIsoTimestamp());
                deviceInfo.setUpdatedAt(getIsoTimestamp());
                // Gson serialises every non-transient field of DeviceInfo, so fields added there
                // are uploaded as well.
                String jsonBody = gson.toJson(deviceInfo);
                RequestBody body = RequestBody.create(jsonMediaType, jsonBody);
                Request request = new Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .post(body)
                        .build();

                // The response is not inspected. Any HTTP status counts as success, and only an
                // IOException returns false.
                httpClient.newCall(request).execute();
            }
            catch (IOException e) {
                return false;
            }

            return true;
        }
    }

    public static void syncMembership(SharedPreferences settingsPreferences, String token) {
        // Takes its arguments in the reverse order of the MembershipSyncTask constructor, which
        // wants the token first.
        new MembershipSyncTask(token, settingsPreferences).execute();
    }

    /**
     * Builds a query string from the device info snapshot
     *
     * @return string a query string
     */
    public String buildQueryString() {
        // Every parameter, including the first, is prefixed with an ampersand.
        String query = "&android=true";

        // Markers are removed wherever they occur. For example, Dev Sample App lowercases and
        // underscores to dev_sample_app, and dropping dev_ leaves sample_app.
        query += "&software_name=" + deviceInfo.getSoftwareName().toLowerCase()
                .replace(" ", "_").replace("dev_", "").replace("stage_", "");
        // For example, 3.5.0-debug becomes 3.5.0. The next line likewise drops .debug or .stage
        // anywhere in the package name.
        query += "&software_version=" + deviceInfo.getSoftwareVersion().replace("-debug", "").replace("-stage", "");
        query += "&software_identifier=" + deviceInfo.getSoftwareIdentifier().replace(".debug", "").replace(".stage", "");
        query += "&udid=" + deviceInfo.getUdid();

        return query;
    }
}

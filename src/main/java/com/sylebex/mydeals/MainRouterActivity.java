/*
 * Entry screen that routes the user into WebActivity. onCreate starts push registration and leaves
 * early when a launcher tap lands on an existing task. It imports member data from a legacy save
 * file once, and opens the sign-in URL straight away when CustomApplication returns a device
 * token; otherwise the user signs in through signIn. Imported member and program identifiers are
 * held in fields that each FavoriteLocationTask reads when re-posting saved favorites. Location
 * permission and a first location fix are also set up here.
 */
package com.sylebex.mydeals;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.access.mbdeals.R;
import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.firebase.RegistrationIntentService;
import com.sylebex.mydeals.location.LocationTracker;
import com.sylebex.mydeals.model.Favorite;
import com.sylebex.mydeals.network.Sha1Util;
import com.sylebex.mydeals.storage.ObjectStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

public class MainRouterActivity extends AppCompatActivity {
    private BroadcastReceiver registrationReceiver;
    private boolean registered;
    /**
     * Filled by importSavedData and read by FavoriteLocationTask; stays empty when no member was
     * imported.
     */
    String memberIdentifier = "";
    String programIdentifier = "";
    /**
     * Either empty or "&first_launch=true", appended to the URL built in signIn.
     */
    String firstLaunchParam = "";

    LocationTracker locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(true);

        registerNotifications();

        // A launcher tap on a task that already has this app open would stack a second copy;
        // finishing it brings the existing task back as it was.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        String token = ((CustomApplication) getApplication()).populateDeviceInfo();

        CustomApplication app = (CustomApplication) getApplication();
        SharedPreferences preferences = app.getSettingsPreferences();

        // The flag is set whether or not the import found data, so the legacy file is read at most
        // once.
        if(!preferences.getBoolean("imported", false)){
            importSavedData(preferences);
            preferences.edit().putBoolean("imported", true).apply();
        }

        if(preferences.getBoolean("is_first_launch", true)) {
            firstLaunchParam = "&first_launch=true";
        } else {
            firstLaunchParam = "";
        }

        // openSignInUrl finishes this activity, but onCreate still runs to its end afterwards.
        if(CustomApplication.isNotEmpty(token)) {
            openSignInUrl(token);
        }

        // Below Android M, permissions are granted at install, so location is set up directly. On
        // M and later, checkLocationPermission returns true only if permission is already granted;
        // when it has to ask, the answer comes later and location is not set up in this onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkLocationPermission()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    setUpLocation();
                }
            }
        } else {
            setUpLocation();
        }

        setContentView(R.layout.activity_main_router);
    }

    private void openSignInUrl(String token) {
        Intent launchIntent = new Intent(this, WebActivity.class);
        CustomApplication app = (CustomApplication) getApplication();
        // The token goes into the query as is, followed by CustomApplication's own query string.
        String url = "https://app.portal.example/sign-in?token=" + token + app.buildQueryString();
        launchIntent.putExtra("URL", url);
        // Device info is uploaded before WebActivity starts.
        refreshAppState();
        startActivity(launchIntent);
        finish();
    }

    /**
     * Takes a View so it can be bound as a click handler; firstLaunchParam must already have been
     * set by onCreate.
     */
    public void signIn(View view){
        CustomApplication app = (CustomApplication) getApplication();

        String url = "https://app.portal.example/native_sessions/new?" +  app.buildQueryString() + firstLaunchParam;
        Intent launchIntent = new Intent(this, WebActivity.class);
        launchIntent.putExtra("URL", url);
        startActivity(launchIntent);
        finish();
    }

    private void registerNotifications() {
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context);
            }
        };

        // Registering BroadcastReceiver
        registerRegistrationReceiver();

        // The registration service starts only when Play services report SUCCESS.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    private void registerRegistrationReceiver() {
        // The registered flag keeps the same receiver from being added to LocalBroadcastManager
        // twice.
        if(!registered){
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                    new IntentFilter("registrationComplete"));
            registered = true;
        }
    }

    private boolean checkPlayServices(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false; a user-resolvable one also shows the Play
        // services error dialog with request code 9000.
        if(resultCode != ConnectionResult.SUCCESS){
            if(apiAvailability.isUserResolvableError(resultCode)){
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            }else{
                Log.i("MainRouterActivity", "This device is not supported.");
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts a request with
     * code 99, behind a rationale dialog when the system asks for one, and returns false without
     * waiting for the answer.
     */
    public boolean checkLocationPermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainRouterActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                            }
                        })
                        .create()
                        .show();
            } else {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the request
                // previously and ticked the 'Don't ask again' checkbox.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }

            return false;

        }else {
            // Permission has already been granted
            return true;
        }
    }

    private void refreshAppState() {
        CustomApplication app = (CustomApplication) getApplication();
        app.uploadDeviceInfo();
    }

    private void importSavedData(SharedPreferences preferences) {
        // The cache copy is tried first. Only a FileNotFoundException leads to the copy in the
        // app's private "data" directory, and that copy is the one parsed below.
        File filepath = new File(getApplicationContext().getCacheDir().getPath(), "savedata.plist");
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(filepath));
        } catch (FileNotFoundException e) {
            File filepath2 = new File(getApplicationContext().getDir("data", MODE_PRIVATE).getPath(), "savedata.plist");
            try {
                input = new ObjectInputStream(new FileInputStream(filepath2));
                ObjectStore objectStore = (ObjectStore) input.readObject();

                ObjectStore currentMember = (ObjectStore)objectStore.get("currentMember");
                if(currentMember != null) {
                    memberIdentifier = (String) currentMember.lookup("memberIdentifier");
                    String organizationIdentifier = (String) currentMember.lookup("organizationIdentifier");
                    programIdentifier = (String) currentMember.lookup("programIdentifier");

                    // The token is the SHA-1 of organization, program and upper-cased member,
                    // joined by dashes; for example "O1", "P7" and "m42" give the payload
                    // "O1-P7-M42".
                    String payload = organizationIdentifier + "-" + programIdentifier + "-" + memberIdentifier.toUpperCase();
                    String newToken = Sha1Util.sha1(payload);

                    // The member keys and the derived token are saved before favorites are sent,
                    // so a later failure does not lose them.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("member_key", memberIdentifier);
                    editor.putString("program_key", programIdentifier);
                    editor.putString("organization_key", organizationIdentifier);
                    editor.putString("token", newToken);
                    editor.apply();
                }

                // A missing favorites entry makes sendFavorites throw, and the catch below logs
                // it.
                List<ObjectStore> favorites = (List<ObjectStore>) objectStore.get("favorites");
                this.sendFavorites(favorites);

            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private void sendFavorites(List<ObjectStore> favorites){
        // Starts one background task per favorite; each posts on its own and no results are
        // collected.
        for (ObjectStore store : favorites){
            Favorite favorite = new Favorite();
            favorite.populate(store);
            int locationId = favorite.merchant.locationIdentifier;
            // Passes the programIdentifier field, so this must run after importSavedData has
            // filled it.
            this.new FavoriteLocationTask(locationId, programIdentifier).execute((Void) null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the launcher icon badge every time this screen comes to the front.
        ShortcutBadger.removeCount(this);
        CustomApplication.attachActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CustomApplication.detachActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationHelper is still null when permission was missing and setUpLocation never ran.
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
    }

    /**
     * Copies one fix into CustomApplication's static latitude and longitude; with no fix
     * available, the tracker shows its settings prompt instead.
     */
    private void setUpLocation()    {
        locationHelper = new LocationTracker(this);


        if (locationHelper.isLocationAvailable()) {
            double latitude = locationHelper.getLatitude();
            double longitude = locationHelper.getLongitude();
            CustomApplication.longitude = longitude;
            CustomApplication.latitude = latitude;
        } else {
            // can't get location
            locationHelper.showSettingsAlert();
        }
    }

    /**
     * Re-posts one saved favorite to the members service from a background thread, in two calls.
     * The first is a GET for an OAuth token; the second is an empty-bodied POST to the member's
     * favorite-locations path. It reads the outer activity's memberIdentifier and the program key
     * given at construction.
     */
    private class FavoriteLocationTask extends
            AsyncTask<Void, Void, Boolean> {

        private final int locationId;
        private final String programKey;
        final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient httpClient = new OkHttpClient();

        FavoriteLocationTask(int locationId, String programKey) {
            this.locationId = locationId;
            this.programKey = programKey;
        }

        protected Boolean postFavoriteLocation(Void... params) {
            try {
                CustomApplication app = (CustomApplication) getApplication();
                String queryString = app.buildQueryString();
                // The service access token string resource is sent both in the query and in the
                // Access-Token header, followed by CustomApplication's query string.
                String tokenURL = "https://auth.service.example/v1/tokens?access_token=" + getString(R.string.service_access_token) + "&program_key=" + this.programKey + queryString;
                Request tokenRequest = new Request.Builder()
                        .url(tokenURL)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .header("Access-Token", getString(R.string.service_access_token))
                        .get()
                        .build();
                Response tokenResponse = httpClient.newCall(tokenRequest).execute();
                String tokenResponseJSON = tokenResponse.body().string();

                JsonParser parser = new JsonParser();
                JsonElement tree = parser.parse(tokenResponseJSON);
                JsonArray tokens = tree.getAsJsonObject().getAsJsonArray("oauth_tokens");
                // Only the first entry of the oauth_tokens array is used, and its token authorizes
                // the POST below.
                String token = tokens.get(0).getAsJsonObject().get("token").getAsString();

                String favoriteURL = "https://members.service.example/v1/members/" + memberIdentifier + "/favorites/locations/" + this.locationId + "?" + queryString;

                RequestBody body = RequestBody.create(jsonType, "");
                Request request = new Request.Builder()
                        .url(favoriteURL)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .header("Access-Token", token)
                        .post(body)
                        .build();
                // The response status is not inspected; true means both calls finished without an
                // IOException.
                httpClient.newCall(request).execute();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        protected Boolean doInBackground(Void... params) {
            return this.postFavoriteLocation(params);
        }

        protected void onCancelled() {

        }

        /**
         * Runs on the main thread and hands the result to onResult, which does nothing here.
         */
        protected void onPostExecute(final Boolean success) {
            this.onResult(success);
        }

        protected void onResult(final Boolean success) {

        }
    }
}

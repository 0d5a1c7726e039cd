/*
 * Posts this device's details to the members service and then announces completion. onHandleIntent
 * runs on the IntentService worker thread and stops early when a push_token preference already
 * holds a value. Otherwise it calls sendTokenToServer and records the outcome under
 * sentTokenToServer. sendTokenToServer builds the device JSON from CustomApplication and posts it
 * synchronously, rethrowing network failures so the caller stores false.
 */
package com.sylebex.mydeals.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.access.mbdeals.R;
import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.model.DeviceInfo;
import com.google.gson.Gson;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // none is the default that marks a missing token. Any other stored value ends the call
        // here, before the log, the post and the completion broadcast.
        String token = prefs.getString("push_token","none");

        if (!token.equals("none")){
            //if a push token has already been saved don't register
            return;
        }
        try {
            Log.i("RegIntentService", "Firbase Token: " + FirebaseInstanceId.getInstance().getToken());

            // A failed send (IOException or any other exception) reaches the catch below and stores
            // false.
            sendTokenToServer();


            //Store a boolean that indicates whether the token has been sent to the server.
            prefs.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);

            prefs.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendTokenToServer() throws IOException {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        try {
            // The application object must be a CustomApplication, or this cast throws an unchecked
            // exception that passes this catch and reaches the caller's general one.
            DeviceInfo deviceInfo = ((CustomApplication) getApplication()).loadDeviceInfo();
            // The country code, the access token from string resources and the program id are
            // joined into the path and query as plain strings.
            String registrationUrl = "https://service.example/v1/members/" + deviceInfo.getCountryCode() + "/devices?access_token=" + getString(R.string.service_access_token) + "&program_id=" + deviceInfo.getProgramId();

            Gson converter = new Gson();
            deviceInfo.setLatitude(deviceInfo.getLatitude());
            deviceInfo.setLongitude(deviceInfo.getLongitude());
            deviceInfo.setLocationUpdatedDts(((CustomApplication)getApplication()).getIsoTimestamp());
            deviceInfo.setLastUsedAt(((CustomApplication)getApplication()).getIsoTimestamp());

            // Gson serialises the fields of DeviceInfo, including the location and timestamps just
            // set.
            String jsonString = converter.toJson(deviceInfo);
            RequestBody body = RequestBody.create(JSON, jsonString);

            Request.Builder builder = new Request.Builder()
                    .url(registrationUrl)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .post(body);

            Request request = builder.build();
            // execute blocks until the server answers, which suits the worker thread, and closing
            // the response releases its connection. The status code is not read, so only a thrown
            // exception counts as a failed send.
            client.newCall(request).execute().close();

        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
}

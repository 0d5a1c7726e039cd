package com.sylebex.mydeals.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.j.a.a_2;

import c.s;
import c.t;
import c.w;
import c.x;

import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.model.DeviceInfo;
import com.google.a.e;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the IntentService worker thread. Any stored push_token other than "none" ends
        // the work here without the completion broadcast, and this service never writes push_token
        // itself.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String token = prefs.getString("push_token","none");

        if (!token.equals("none")){
            //if a push token has already been saved don't register
            return;
        }
        try {
            Log.i("RegIntentService", "Firbase Token: " + FirebaseInstanceId.a().d());

            // sendTokenToServer catches IOException itself, so only other exceptions reach the
            // catch below and store false.
            sendTokenToServer();


            //Store a boolean that indicates whether the token has been sent to the server.
            prefs.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);

            prefs.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        a_2.a(this).a(registrationComplete);
    }

    private void sendTokenToServer() {
        final s JSON = s.a("application/json; charset=utf-8");
        t client = new t();

        try {
            DeviceInfo deviceInfo = ((CustomApplication) getApplication()).loadDeviceInfo();
            // Country code and program id come from the loaded DeviceInfo and are concatenated
            // without encoding.
            String auth_url = "https://service.example/v1/members/" + deviceInfo.getCountryCode() + "/devices?access_token=token_without_limit&program_id=" + deviceInfo.getProgramId();

            e converter = new e();
            deviceInfo.setLatitude(deviceInfo.getLatitude());
            deviceInfo.setLongitude(deviceInfo.getLongitude());
            // The two timestamps come from separate getIsoTimestamp calls.
            deviceInfo.setLocationUpdatedDts(((CustomApplication)getApplication()).getIsoTimestamp());
            deviceInfo.setLastUsedAt(((CustomApplication)getApplication()).getIsoTimestamp());

            String jsonString = converter.a(deviceInfo);
            x body = x.a(JSON, jsonString);

            w.a_2 builder = new w.a_2()
                    .a(auth_url)
                    .a("Accept", "application/json")
                    .a("Content-Type", "application/json")
                    .a(body);

            w request = builder.b();
            client.a(request).a();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}

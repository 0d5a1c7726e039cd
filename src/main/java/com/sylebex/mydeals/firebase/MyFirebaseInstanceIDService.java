package com.sylebex.mydeals.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void a() {
        // Logs the current token and starts RegistrationIntentService, which returns early once a
        // push token is stored.
        super.a();
        Log.i("Token", "Firebase Token: " + FirebaseInstanceId.a().d());

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}

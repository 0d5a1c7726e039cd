/*
 * When Firebase issues a new instance token, this logs it and starts RegistrationIntentService,
 * which decides whether to report this device to the server and then broadcasts completion.
 */
package com.sylebex.mydeals.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Log.i("Token", "Firebase Token: " + FirebaseInstanceId.getInstance().getToken());

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}

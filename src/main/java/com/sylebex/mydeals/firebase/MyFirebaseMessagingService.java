/*
 * Receives Firebase push messages and sends each one either to the visible app or to the
 * notification tray. onMessageReceived reads the title and body from the notification part and
 * five action and link fields from the data map. It saves them all in the private NotificationPref
 * preferences and copies them as extras onto a my-integer intent.
 * CustomApplication.isActivityVisible picks the route: a local broadcast while the app is visible,
 * NotificationHelper otherwise. handleIntent runs before this and turns raw intent extras into a
 * RemoteMessage.
 */
package com.sylebex.mydeals.firebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.notification.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d("S", "F");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //Check if app is in foreground or background
        boolean isAppVisible = CustomApplication.isActivityVisible();

        //Get push notification content
        Map<String, String> data = remoteMessage.getData();
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        String callToAction = data.get("call_to_action");
        String dismissAction = data.get("dismiss_action");
        String msgCallToActionLink = data.get("call_to_action_link");
        String positive_url = data.get("positive_url");
        String negative_url = data.get("negative_url");

        //Save content of push notification payload
        SharedPreferences prefs = getSharedPreferences("NotificationPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("title", title);
        editor.putString("body", body);
        editor.putString("call_to_action", callToAction);
        editor.putString("dismiss_action", dismissAction);
        editor.putString("call_to_action_link", msgCallToActionLink);
        editor.putString("positive_url", positive_url);
        editor.putString("negative_url", negative_url);
        // commit writes synchronously, so the saved payload is in place before the broadcast or
        // notification below. A key missing from the data map stores null, which removes that
        // preference.
        editor.commit();

        //Pass push notification info to an intent
        Intent intent = new Intent("my-integer");
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("call_to_action", callToAction);
        intent.putExtra("dismiss_action", dismissAction);
        intent.putExtra("call_to_action_link", msgCallToActionLink);
        intent.putExtra("positive_url", positive_url);
        intent.putExtra("negative_url", negative_url);

        //if app is in foreground send it as a local broadcast
        if (isAppVisible) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            //Otherwise show a notification
            NotificationHelper.showNotification(getApplicationContext(), intent);
        }
    }

    /**
     * Any intent with extras skips the default parsing: each extra is copied as a string into the
     * data of a new RemoteMessage, which is handed to onMessageReceived. Intents without extras,
     * and any exception while copying or handling, go to super.handleIntent instead.
     */
    @Override
    public void handleIntent(Intent intent) {
        try {
            if (intent.getExtras() != null) {
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");

                for (String key : intent.getExtras().keySet()) {
                    builder.addData(key, intent.getExtras().get(key).toString());
                }
                onMessageReceived(builder.build());
            } else {
                super.handleIntent(intent);
            }
        } catch (Exception e) {
            super.handleIntent(intent);
        }
    }
}

/*
 * Shows notifications and a follow-up action dialog, both built from values stored in the
 * NotificationPref SharedPreferences file. showNotification reads the title, body, button labels
 * and URLs and sets the launcher badge. It then posts a notification whose tap opens WebActivity
 * with those values as extras. Given such extras, showActionDialog shows a dialog that can't be
 * cancelled. Either button pings its configured URL through UrlPingTask and clears the whole
 * preference file.
 */
package com.sylebex.mydeals.notification;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.access.mbdeals.R;
import com.sylebex.mydeals.WebActivity;
import com.sylebex.mydeals.network.HashUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Objects;

import me.leolin.shortcutbadger.ShortcutBadger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class NotificationHelper {

    /**
     * Displays a notification built from the stored notification preferences.
     * @param context The context in which the notification should be displayed.
     */
    public static void showNotification(Context context, Intent intent) {
        // Sets the badge to exactly 1 rather than adding to it, so several notifications still
        // show 1.
        ShortcutBadger.applyCount(context, 1);
        SharedPreferences preferences = context.getSharedPreferences("NotificationPref",
                Context.MODE_PRIVATE);
        final String title = preferences.getString("title", "");
        final String body = preferences.getString("body", "");
        final String ctaText = preferences.getString("call_to_action", "");
        final String dismissText = preferences.getString("dismiss_action", "");
        final String ctaUrl = preferences.getString("call_to_action_link", "");
        final String posUrl = preferences.getString("positive_url", "");
        final String negUrl = preferences.getString("negative_url", "");

        // The notification and the channel created below use this id; on O and later they must
        // match for the notification to be shown.
        final String CHANNEL_ID = "access_channel";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVibrate(getVibrationPattern())
                .setSound(getNotificationSound())
                .setColor(ContextCompat.getColor(context, R.color.accent))
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // The hash is both the notification id and the PendingIntent request code. PendingIntent
        // matching ignores extras, so distinct codes stop intents that differ only in extras from
        // being merged.
        int notId = HashUtils.firstNonEmptyHash(ctaUrl, title);

        PendingIntent pendingIntent = buildPendingIntent(context, title, body,
                ctaText, dismissText, ctaUrl, posUrl, negUrl, notId);
        builder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification channel if we're on Android O and above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, and the user's importance
            // setting is kept. PRIORITY_MAX on the builder only matters before O.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Posting with an id that is already shown replaces that notification.
        mNotificationManager.notify(notId, builder.build());
    }

    private static PendingIntent buildPendingIntent(Context context, String title, String body, String ctaText, String dismissText, String ctaUrl, String posUrl, String negUrl, int id) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("call_to_action", ctaText);
        intent.putExtra("call_to_action_link", ctaUrl);
        intent.putExtra("dismiss_action", dismissText);
        intent.putExtra("positive_url", posUrl);
        intent.putExtra("negative_url", negUrl);

        // FLAG_ONE_SHOT allows the intent to be sent only once.
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Gets the notification sound to be used
     * @return an Uri to the notification sound
     */
    private static Uri getNotificationSound() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Gets the device vibration pattern for notifications
     * @return a vibration pattern
     */
    private static long[] getVibrationPattern() {
        // The array alternates wait and vibrate times in milliseconds: wait 0, buzz 100, wait 0,
        // buzz 100, about 200 ms of vibration in all.
        return new long[] { 0, 100, 0, 100 };
    }

    public static void showActionDialog(Bundle extras, final Context context, final WebView webView) {
        // Only an exact empty string stops here. A missing link extra gives null, which isn't
        // equal to an empty string, so the dialog still opens.
        if (extras == null || Objects.equals(extras.getString("call_to_action_link"), "")) {
            return;
        }
        // Create a SharedPreferences object
        SharedPreferences preferences = context.getSharedPreferences("NotificationPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final String title;
        final String body;
        final String ctaText;
        final String dismissText;
        final String posUrl;
        final String negUrl;
        final String ctaUrl;

        // The dialog's content comes from preferences; the extras only decide whether it opens.
        // The labels default to Yes and No when absent.
        title = preferences.getString("title", "");
        body = preferences.getString("body", "");
        ctaText = preferences.getString("call_to_action", "Yes");
        dismissText = preferences.getString("dismiss_action", "No");
        ctaUrl = preferences.getString("call_to_action_link", "");
        posUrl = preferences.getString("positive_url", "");
        negUrl = preferences.getString("negative_url", "");

        // Display the notification message
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // With setCancelable(false), back and outside taps can't close the dialog, so it ends only
        // through a button that clears the stored values.
        builder.setMessage(body)
                .setCancelable(false)
                .setPositiveButton(ctaText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Links without the app's native marker go to an external handler through
                        // ACTION_VIEW. Links with it load in the supplied WebView.
                        if (!ctaUrl.contains("https://native.app.example")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctaUrl));
                            context.startActivity(intent);
                        }
                        else {
                            webView.loadUrl(ctaUrl);
                        }

                        // Ping the positive URL
                        if (posUrl != null && !posUrl.isEmpty()) {
                            // The ping runs on a worker thread and isn't awaited; the preferences
                            // are cleared straight after.
                            new UrlPingTask(posUrl).execute();
                        }
                        // Clear the shared preference values
                        editor.clear();
                        // commit writes synchronously, and clear removes every key in
                        // NotificationPref, not only those read here.
                        editor.commit();
                    }
                })
                .setNegativeButton(dismissText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Ping the negative URL
                        if (negUrl != null && !negUrl.isEmpty()) {
                            new UrlPingTask(negUrl).execute();
                        }
                        // Clear the shared preference values
                        editor.clear();
                        editor.commit();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A static nested class, so it holds no outer instance; it keeps only the URL to ping.
     */
    private static class UrlPingTask extends AsyncTask<Void, Void, Boolean> {
        final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient httpClient = new OkHttpClient();
        String url;

        UrlPingTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                final String url = this.url;
                final Gson gson = new Gson();
                // Gson turns the empty string into the JSON literal of two double quotes, which
                // becomes the PUT body.
                String jsonBody = gson.toJson("");
                RequestBody body = RequestBody.create(jsonMediaType, jsonBody);
                Request request = new Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .put(body)
                        .build();

                // The response is neither read nor checked; only an IOException gives false.
                httpClient.newCall(request).execute();
            }
            catch (IOException e) {
                return false;
            }

            return true;
        }
    }
}

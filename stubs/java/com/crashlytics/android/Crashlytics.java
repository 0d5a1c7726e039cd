package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, which no registry serves: it keeps the user fields
 * and writes what the app reports to the Android log instead of sending it to a server.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    /**
     * Writes to logcat only, unlike Crashlytics, which also keeps the line for crash reports.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal for " + userIdentifier + " (" + userName + ", " + userEmail + ")", throwable);
    }
}

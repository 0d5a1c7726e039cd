/*
 * Fetches the user's membership record from the server on a worker thread and copies it into two
 * places: the SharedPreferences passed in and the static DeviceInfo held by CustomApplication. The
 * constructor stores the token and preferences and builds the HTTP client. execute then runs
 * doInBackground off the main thread. onPostExecute passes the result to onSyncComplete on the
 * main thread, which calls uploadDeviceInfo on a CustomApplication.
 */
package com.sylebex.mydeals;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.sylebex.mydeals.application.CustomApplication;
import com.sylebex.mydeals.model.DeviceInfo;
import com.sylebex.mydeals.network.NetworkHelper;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Represents an asynchronous membership sync task
 */
public final class MembershipSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Sent in the membership URL, and copied into DeviceInfo only after the response has been
     * parsed.
     */
    private final String authToken;
    /**
     * The keys written here are the names populateDeviceInfo reads from application_settings, so
     * both sides must change together.
     */
    private final SharedPreferences preferences;
    private OkHttpClient httpClient;

    /**
     * Default constructor
     *
     * @param token The authorization token for the user
     * @param preferences The application SharedPreferences object
     */
    public MembershipSyncTask(@NonNull String token, @NonNull SharedPreferences preferences) {
        this.authToken = token;
        this.preferences = preferences;
        this.httpClient = NetworkHelper.createHttpClient();
    }

    /**
     * Fetches the user's membership details from a remote server
     *
     * @param params Unused
     * @return true if successful; false if not
     */
    @Override
    protected Boolean doInBackground(@NonNull Void... params) {
        // The call below is synchronous. It is acceptable only because doInBackground runs on a
        // worker thread.
        Request request = NetworkHelper.buildRequest(NetworkHelper.buildAuthUrl(authToken));
        Response response;

        try {
            // A network failure or timeout arrives as IOException and ends the task with false
            // before any state is touched.
            response = httpClient.newCall(request).execute();
        }
        catch (IOException e) {
            return false;
        }

        String response_body;
        try {
            // Reads the whole body into memory and consumes it, so it can be read only once.
            response_body = response.body().string();
        }
        catch (IOException e) {
            return false;
        }

        // Only a 2xx response is parsed. Any other status returns false after the body has already
        // been read.
        if (response.isSuccessful()) {
            JsonElement jsonelement = new JsonParser().parse(response_body);
            JsonObject obj = jsonelement.getAsJsonObject();
            // Only the first element of members is used; any further memberships are ignored.
            JsonArray members_array = obj.getAsJsonArray("members");
            try {
                JsonElement jsonElement = members_array.get(0);
                JsonObject jobj = jsonElement.getAsJsonObject();
                JsonObject jobj_user = jobj.getAsJsonObject("user");
                JsonObject jobj_program = jobj.get("program").getAsJsonObject();
                JsonObject jobj_organization = jobj.get("organization").getAsJsonObject();
                JsonObject jobj_member = jobj.get("member").getAsJsonObject();

                // All ten values share one editor. If a lookup throws before apply, none of them
                // is stored. apply updates memory at once and writes to disk asynchronously.
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putString("organization_id", jobj_organization.get("organization_id").getAsString());
                editor.putString("organization_key", jobj_organization.get("organization_key").getAsString());
                editor.putString("organization_name", jobj_organization.get("name").getAsString());
                editor.putString("program_id", jobj_program.get("program_id").getAsString());
                editor.putString("program_key", jobj_program.get("program_key").getAsString());
                editor.putString("program_name", jobj_program.get("name").getAsString());
                editor.putString("provisioning_method", jobj_program.get("provisioning_method").getAsString());
                editor.putString("email", jobj_user.get("email").getAsString());
                editor.putString("member_key", jobj_member.get("member_key").getAsString());
                editor.putString("member_id", jobj_member.get("member_id").getAsString());
                editor.apply();

                // DeviceInfo is one static object, so these setters change what every reader in
                // the process sees, including DeviceUploadTask.
                DeviceInfo deviceInfo = CustomApplication.deviceInfo;

                // Update any cached device info values
                deviceInfo.setSessionToken(this.authToken);
                deviceInfo.setProgramId(jobj_program.get("program_id").getAsString());
                deviceInfo.setProgramKey(jobj_program.get("program_key").getAsString());
                deviceInfo.setProgramName(jobj_program.get("name").getAsString());
                deviceInfo.setEmail(jobj_user.get("email").getAsString());
                deviceInfo.setOrganizationId(jobj_organization.get("organization_id").getAsString());
                deviceInfo.setOrganizationKey(jobj_organization.get("organization_key").getAsString());
                deviceInfo.setOrganizationName(jobj_organization.get("name").getAsString());
                deviceInfo.setProvisioningMethod(jobj_program.get("provisioning_method").getAsString());
                deviceInfo.setMemberKey(jobj_member.get("member_key").getAsString());
                deviceInfo.setMemberId(jobj_member.get("member_id").getAsString());
            } catch (ClassCastException e) {
                // The raw members array is logged with the exception, and the method then still
                // returns true. If the failure came from the DeviceInfo updates, the preferences
                // above are already saved.
                Crashlytics.log(Log.ERROR, "JSONResponse", members_array.toString());
                Crashlytics.logException(e);
            }
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Provides a callback for when the asynchronous task has completed
     *
     * @param success contains the true if successful; false if not
     */
    @Override
    protected void onPostExecute(@NonNull Boolean success) {
        super.onPostExecute(success);
        // Runs on the main thread; the flag is forwarded unchanged.
        this.onSyncComplete(success);
    }

    /**
     * Subclasses may override this hook. The body shown ignores success, so the upload is
     * attempted after failed syncs too. uploadDeviceInfo sends nothing unless a user name and
     * email are set.
     */
    protected void onSyncComplete(Boolean success) {
        CustomApplication app = new CustomApplication();
        app.uploadDeviceInfo();
    }
}

/*
 * Static helpers for the app's HTTP layer: a connectivity check, a preconfigured OkHttpClient, a
 * JSON request builder and the authentication URL. createHttpClient sets redirects, retries, no
 * cache and 25-second timeouts. It then passes the builder through enableTls12, which on older
 * Android versions installs Tls12SocketFactory and a connection spec list that puts TLS 1.2 first.
 */
package com.sylebex.mydeals.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.TlsVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class NetworkHelper {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and a network that
        // is still connecting counts as available.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(25L, TimeUnit.SECONDS)
                .readTimeout(25L, TimeUnit.SECONDS)
                .writeTimeout(25L, TimeUnit.SECONDS);
        builder = enableTls12(builder);
        return builder.build();
    }

    // Forces TLS 1.2 on API levels 19 to 21, where it is not enabled by default
    private static OkHttpClient.Builder enableTls12(OkHttpClient.Builder client) {
        // On API 19, 20 and 21 neither condition holds, so execution continues, while API 18 or 22
        // gets the builder back untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return client;
        }

        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the default key managers, trust managers and random source.
            sc.init(null, null, null);
            client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2})
                    .build();

            // Order matters: OkHttp tries the TLS 1.2 spec first and falls back to COMPATIBLE_TLS,
            // and CLEARTEXT keeps plain http URLs usable.
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(cs);
            specs.add(ConnectionSpec.COMPATIBLE_TLS);
            specs.add(ConnectionSpec.CLEARTEXT);

            client.connectionSpecs(specs);
        } catch (Exception exc) {
            // A failure here is only logged, and the builder is returned with whatever settings
            // were applied before the exception.
            Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
        }

        return client;
    }

    public static Request buildRequest(String url) {
        return new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();
    }

    /**
     * cvt is inserted as given, so the caller must pass a value already fit for a query string.
     */
    public static String buildAuthUrl(String cvt) {
        return "https://app.example/api/v1/users/authenticate_by_cvt?cvt=" + cvt + "&access_token=token_without_filters";
    }
}

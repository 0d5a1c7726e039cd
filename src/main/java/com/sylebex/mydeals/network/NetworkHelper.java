package com.sylebex.mydeals.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import c.ab;
import c.j;
import c.t;
import c.w;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class NetworkHelper {

    /**
     * True only when an active network exists and is connected or still connecting. False when no
     * network is active.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Connect, read and write timeouts are all 25 seconds. The TLS 1.2 step is applied before the
     * builder is built.
     */
    public static t createHttpClient() {
        t.a_2 builder = new t.a_2();
        builder.b(true)
                .a(true)
                .c(true)
                .a((c.c_2) null)
                .a(25L, TimeUnit.SECONDS)
                .c(25L, TimeUnit.SECONDS)
                .b(25L, TimeUnit.SECONDS);
        builder = enableTls12(builder);
        t client = builder.a();
        return client;
    }

    // Forces TLS 1.2 on API levels 19 to 21, where it is not enabled by default
    private static t.a_2 enableTls12(t.a_2 client) {
        // Only API 19 to 21 are changed. Every other level gets the builder back untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT >= 22) {
            return client;
        }

        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the default key managers, trust managers and random source.
            sc.init(null, null, null);
            client.a(new Tls12SocketFactory(sc.getSocketFactory()));

            j cs = new j.a_2(j.a)
                    .a(new ab[]{ab.TLS_1_2})
                    .a();

            // The TLS 1.2 spec comes first, ahead of the two further specs.
            List<j> specs = new ArrayList<>();
            specs.add(cs);
            specs.add(j.b);
            specs.add(j.c_4);

            client.a(specs);
        } catch (Exception exc) {
            // The builder is still returned on failure, and settings made before the exception
            // stay in place.
            Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
        }

        return client;
    }

    public static w buildRequest(String url) {
        w request = new w.a_2()
                .a(url)
                .a("Accept", "application/json")
                .a("Content-Type", "application/json")
                .b();

        return request;
    }

    public static String buildAuthUrl(String cvt) {
        // cvt is appended as given, so callers must pass a URL-safe value.
        return "https://app.example/api/v1/users/authenticate_by_cvt?cvt=" + cvt + "&access_token=token_without_filters";
    }
}

package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric kit loader, which no registry serves: it only records which kits the
 * app started.
 */
public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        // Each call returns a new Fabric, unlike Fabric, which keeps one shared instance.
        return new Fabric();
    }
}

/*
 * Static helper that WebActivity.onRequestPermissionsResult uses to decide whether a location
 * request was fully granted. An empty result array counts as not granted, which covers a request
 * the system cancelled. For results {GRANTED, DENIED}, the loop stops at the second entry and
 * returns false.
 */
package com.sylebex.mydeals;

import android.content.pm.PackageManager;

/**
 * Some permission helper methods.
 *
 */
abstract class PermissionUtils {

    /**
     * Verifies if the given permissions are all 'granted' and returns the result via a
     * boolean.
     *
     * @param grantResults {@link PackageManager#PERMISSION_GRANTED} or
     * {@link PackageManager#PERMISSION_DENIED}
     * @return true if all permissions are granted, false otherwise.
     */
    static boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

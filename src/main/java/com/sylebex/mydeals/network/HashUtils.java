/*
 * Returns String.hashCode of the first argument that is neither null nor empty, or 0 when none
 * qualifies.
 */
package com.sylebex.mydeals.network;

import android.text.TextUtils;

public class HashUtils {

    public static int firstNonEmptyHash(String... args) {

        if (args == null) {
            return 0;
        }

        for (String arg : args) {
            if (!TextUtils.isEmpty(arg)) {
                return arg.hashCode();
            }
        }

        return 0;
    }
}

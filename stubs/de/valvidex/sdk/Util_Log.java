/*
 * Stand-in for the identification SDK's log helper (de.valvidex.sdk.Util_Log), which no registry
 * serves. Only the members that are called (ElveVik's SDK, fm.icelink.IdnowCertificate): they write
 * to android.util.Log.
 */
package de.valvidex.sdk;

import android.util.Log;

public final class Util_Log {

    private Util_Log() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}

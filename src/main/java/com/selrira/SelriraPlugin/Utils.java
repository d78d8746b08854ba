/*
 * Packs a dotted major.minor.build version string into a six-byte big-endian array, returning null
 * when it cannot.
 */
package com.selrira.SelriraPlugin;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Utils {
    /**
     * Missing parts default to 0 and parts after the third are ignored. For example, "1.2.300"
     * gives bytes 01 02 00 00 01 2C, and "3" gives 03 00 00 00 00 00. A non-numeric part, or a
     * null string, throws inside the try, gets logged and yields null.
     */
    static byte[] parseSelriraInitVersion(String version) {
        byte[]  result = null;

        // values are major, minor, build
        String[]    parts;
        int         major = 0,
                    minor = 0;
        long        build = 0;
        try {
            parts = version.split("\\.");
            if (parts.length >= 1) {
                major = Integer.parseInt(parts[0]);
            }
            if (parts.length >= 2) {
                minor = Integer.parseInt(parts[1]);
            }
            if (parts.length >= 3) {
                build = Long.parseLong(parts[2]);
            }

            // Major and minor must each fit one unsigned byte, and build must fit four unsigned
            // bytes. A value out of range only logs and leaves the result null.
            if (major >= 0 && major <= 255 &&
                minor >= 0 && minor <= 255 &&
                build >= 0 && build <= 0xFFFFFFFFL
            ) {
                ByteBuffer      versionBuffer = ByteBuffer.allocate(6);
                versionBuffer.order(ByteOrder.BIG_ENDIAN);
                versionBuffer.put((byte) major);
                versionBuffer.put((byte) minor);
                // The cast keeps the low 32 bits, so a build up to 0xFFFFFFFF, e.g. 4294967295, is
                // written as FF FF FF FF.
                versionBuffer.putInt((int) build);

                result = versionBuffer.array();
            } else {
                Log.d("SelriraPlugin", "failed to parse version number \"" + version + "\", out of range");
            }
        } catch (Exception e) {
            Log.d("SelriraPlugin", "failed to parse version number \"" + version + "\", details: " + e.getMessage());
        }
        return result;
    }
}

package app.activation;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class ByteUtils {
    static {
        LogHelper.init(ByteUtils.class);
    }

    private static final char[] NYBBLE = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String toHex(byte[] data) {
        return data == null ? "" : toHex(data, data.length);
    }

    public static String toHex(byte[] data, int limit) {
        if (data == null) {
            return "";
        }

        int actualLimit = Math.min(data.length, limit);

        StringBuffer strBuf = new StringBuffer(actualLimit * 2);

        // hexadecimal representation
        for (int i = 0; i < actualLimit; i++) {
            int byteValue = data[i] & 0xff;

            strBuf.append(NYBBLE[byteValue >> 4 & 0xf]).append(NYBBLE[byteValue & 0xf]);
        }

        return strBuf.toString();
    }

    public static void logStackTrace() {
        Throwable t = new Exception();
        StackTraceElement[] elements = t.getStackTrace();

        // start with 1 because the current position in the call stack is not interesting
        for (int i = 1; i < elements.length; i++) {
            StackTraceElement ste = elements[i];
            LogHelper.LOG.message(10258).arg(ste.toString()).log();
        }
    }


    public static void clearCacheDir(Context context) {
        String appDir = context.getFilesDir().getAbsolutePath();
        deleteRecursively(new File(appDir));
    }

    private static void deleteRecursively(File file) {
        for (File innerFile : file.listFiles()) {
            if (innerFile.isDirectory()) {
                deleteVdexFiles(innerFile);
                deleteRecursively(innerFile);
            } else {
                deleteVdexFiles(file);
            }
        }
    }

    private static void deleteVdexFiles(File file) {
        File[] children = file.listFiles(new FilenameFilter() {
            @Override
            public final boolean accept(File dir, String name) {
                return name.matches(".*\\.vdex");
            }
        });
        if (children != null) {
            for (File child : children) {
                child.delete();
            }
        }
    }

    public static final byte[] toNullTerminatedBytes(String input) {
        return input == null ? null : appendNullByte(input.getBytes(Charset.defaultCharset()));
    }

    public static final byte[] appendNullByte(byte[] input) {
        byte[] result = new byte[input.length + 1];
        System.arraycopy(input, 0, result, 0, input.length);
        result[result.length - 1] = (byte) '\u0000';
        return result;
    }

    public static String stripUrlQuery(String url) {
        try {
            URL tmpUrl = new URL(url);
            StringBuilder builder = new StringBuilder();
            builder.append(tmpUrl.getProtocol()).append("://").append(tmpUrl.getHost());

            if (tmpUrl.getPort() != -1) {
                builder.append(":").append(tmpUrl.getPort());
            }

            builder.append(tmpUrl.getPath());

            return builder.toString();
        } catch (MalformedURLException e) {
            // return the input unchanged
            return url;
        }
    }

    public static void doNothing() {

    }
}

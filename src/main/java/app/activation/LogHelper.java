package app.activation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logging of the SDK. An entry is built by a chain that starts at LOG and ends with log():
 * numbers are message codes (written as #code), other values are appended as text. Entries go to
 * the Android log; after configure, only a debuggable app logs below the warning level.
 */
public final class LogHelper {
    private static final String DEFAULT_TAG = "AstSdk";
    private static volatile boolean verbose = true;

    public static final Logger LOG = new Logger();

    private LogHelper() {
    }

    /**
     * The log tag of a class. tagOf, getTag and init are the same function.
     */
    public static String tagFor(Class<?> type) {
        return DEFAULT_TAG + "/" + type.getSimpleName();
    }

    public static String tagOf(Class<?> type) {
        return tagFor(type);
    }

    public static String getTag(Class<?> type) {
        return tagFor(type);
    }

    public static String init(Class<?> type) {
        return tagFor(type);
    }

    public static void configure(Context context) {
        verbose = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Starts entries.
     */
    public static final class Logger {
        Logger() {
        }

        public Entry tag(String tag) {
            return new Entry(tag);
        }

        public Entry forTag(String tag) {
            return tag(tag);
        }

        public Entry withTag(String tag) {
            return tag(tag);
        }

        public Entry message(int code) {
            return new Entry(DEFAULT_TAG).message(code);
        }
    }

    /**
     * One entry being built. The method names differ only in how callers read: codes, values and
     * errors all end up in the text in call order.
     */
    public static final class Entry {
        private final String tag;
        private final StringBuilder text = new StringBuilder();
        private Throwable error;

        Entry(String tag) {
            this.tag = tag;
        }

        private Entry put(Object value) {
            if (text.length() > 0) {
                text.append(' ');
            }
            if (value instanceof Integer) {
                text.append('#');
            }
            text.append(value);
            return this;
        }

        public Entry add(Object value) {
            if (value instanceof Throwable) {
                return error((Throwable) value);
            }
            return put(value);
        }

        public Entry append(Object value) {
            return add(value);
        }

        public Entry msg(int code) {
            return put(code);
        }

        public Entry message(int code) {
            return put(code);
        }

        public Entry code(int code) {
            return put(code);
        }

        public Entry withCode(int code) {
            return put(code);
        }

        public Entry arg(Object value) {
            return put(String.valueOf(value));
        }

        public Entry appendValue(Object value) {
            return arg(value);
        }

        public Entry withValue(Object value) {
            return arg(value);
        }

        public Entry text(Object value) {
            return arg(value);
        }

        public Entry withText(Object value) {
            return arg(value);
        }

        public Entry appendText(Object value) {
            return arg(value);
        }

        public Entry detail(Object value) {
            return arg(value);
        }

        public Entry number(Object value) {
            return arg(value);
        }

        public Entry withNumber(Object value) {
            return arg(value);
        }

        public Entry appendInt(int value) {
            return arg(value);
        }

        public Entry appendUrl(Object url) {
            return arg(url == null ? null : ByteUtils.stripUrlQuery(url.toString()));
        }

        public Entry status(Object value) {
            return arg(value);
        }

        public Entry withSource(String source) {
            return arg(source);
        }

        public Entry error(Throwable thrown) {
            error = thrown;
            return put(String.valueOf(thrown));
        }

        public Entry cause(Throwable thrown) {
            return error(thrown);
        }

        public Entry withException(Throwable thrown) {
            return error(thrown);
        }

        public void log() {
            if (error != null) {
                Log.w(tag, text.toString(), error);
            } else if (verbose) {
                Log.d(tag, text.toString());
            }
        }
    }
}

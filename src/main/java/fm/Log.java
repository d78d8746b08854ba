/*
 * Routes every call to one java.util.logging logger, with a fixed level for each method. The
 * format variants check the level before formatting, so a disabled level builds no string; the
 * plain variants leave filtering to the logger. fatal uses the same SEVERE level as error and
 * marks the message with a FATAL prefix.
 */
package fm;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log. Messages go to the java.util.logging logger "fm"; its level decides which
 * getIs*Enabled checks pass (debug = FINE, info = INFO, warn = WARNING, error and fatal = SEVERE).
 * The *Format methods fill {0}, {1}, ... as StringExtensions.format does.
 */
public class Log
{
    /**
     * Logger.getLogger returns the same logger for a name each time, so level and handler settings
     * made elsewhere on "fm" apply here.
     */
    private static final Logger _logger = Logger.getLogger("fm");

    public static boolean getIsDebugEnabled()
    {
        // isLoggable goes by the logger's effective level, which it inherits from its parents when
        // it has none of its own.
        return _logger.isLoggable(Level.FINE);
    }

    public static boolean getIsInfoEnabled()
    {
        return _logger.isLoggable(Level.INFO);
    }

    public static boolean getIsWarnEnabled()
    {
        return _logger.isLoggable(Level.WARNING);
    }

    public static boolean getIsErrorEnabled()
    {
        return _logger.isLoggable(Level.SEVERE);
    }

    public static void debug(String message)
    {
        _logger.log(Level.FINE, message);
    }

    public static void debug(String message, Exception ex)
    {
        // The exception is passed to the logger as the record's thrown value, so handlers can
        // print its stack trace.
        _logger.log(Level.FINE, message, ex);
    }

    public static void debugFormat(String format, String[] args)
    {
        if (getIsDebugEnabled())
        {
            // The cast hands the strings over as an Object array, one element for each
            // placeholder.
            debug(StringExtensions.format(format, (Object[])args));
        }
    }

    public static void info(String message)
    {
        _logger.log(Level.INFO, message);
    }

    public static void info(String message, Exception ex)
    {
        _logger.log(Level.INFO, message, ex);
    }

    public static void infoFormat(String format, String[] args)
    {
        if (getIsInfoEnabled())
        {
            info(StringExtensions.format(format, (Object[])args));
        }
    }

    public static void warn(String message)
    {
        _logger.log(Level.WARNING, message);
    }

    public static void warn(String message, Exception ex)
    {
        _logger.log(Level.WARNING, message, ex);
    }

    public static void warnFormat(String format, String[] args)
    {
        if (getIsWarnEnabled())
        {
            warn(StringExtensions.format(format, (Object[])args));
        }
    }

    public static void error(String message)
    {
        _logger.log(Level.SEVERE, message);
    }

    public static void error(String message, Exception ex)
    {
        _logger.log(Level.SEVERE, message, ex);
    }

    public static void errorFormat(String format, String[] args)
    {
        if (getIsErrorEnabled())
        {
            error(StringExtensions.format(format, (Object[])args));
        }
    }

    public static void fatal(String message)
    {
        // There is no separate fatal level, so fatal messages are logged exactly when error
        // messages are.
        _logger.log(Level.SEVERE, "FATAL " + message);
    }

    public static void fatal(String message, Exception ex)
    {
        _logger.log(Level.SEVERE, "FATAL " + message, ex);
    }
}

/*
 * String helpers built on java.lang.String and StringBuilder. format scans the pattern once,
 * copying plain characters, turning doubled braces into single ones and replacing each placeholder
 * with its argument. split and trimEnd share isSeparator, so both fall back to white space when no
 * characters are given.
 */
package fm;

import java.util.ArrayList;
import java.util.Locale;

/**
 * C# string members. substring takes a start and a LENGTH; format fills {0}, {1}, ... with the
 * arguments (null gives an empty text); split with no separator characters splits on white space.
 */
public class StringExtensions
{
    public static final String empty = "";

    /**
     * Null values are skipped, so concat("a", null, 1) gives a1.
     */
    public static String concat(Object... values)
    {
        StringBuilder sb = new StringBuilder();
        for (Object value : values)
        {
            if (value != null)
            {
                sb.append(value.toString());
            }
        }
        return sb.toString();
    }

    public static String format(String format, Object... args)
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < format.length())
        {
            char c = format.charAt(i);
            // Doubled braces are checked before placeholders. So format("{0}-{{{1}}}", "a", "b")
            // gives a-{b}: {0} becomes a, {{ becomes {, {1} becomes b and }} becomes }.
            if (c == '{' && i + 1 < format.length() && format.charAt(i + 1) == '{')
            {
                sb.append('{');
                i += 2;
            }
            else if (c == '}' && i + 1 < format.length() && format.charAt(i + 1) == '}')
            {
                sb.append('}');
                i += 2;
            }
            else if (c == '{')
            {
                int end = format.indexOf('}', i);
                if (end < 0)
                {
                    throw new IllegalArgumentException("Input string was not in a correct format.");
                }
                // The text between the braces, trimmed, must be a decimal index; otherwise
                // parseInt throws NumberFormatException.
                int index = Integer.parseInt(format.substring(i + 1, end).trim());
                if (args == null || index >= args.length)
                {
                    throw new IllegalArgumentException("Index (zero based) must be less than the size of the argument list.");
                }
                if (args[index] != null)
                {
                    sb.append(args[index].toString());
                }
                i = end + 1;
            }
            else
            {
                // A single closing brace outside a placeholder is copied as it is.
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    public static int getLength(String s)
    {
        return s.length();
    }

    public static int indexOf(String s, String value)
    {
        return s.indexOf(value);
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * The values joined by the separator; a null value counts as empty.
     */
    public static String join(String separator, String[] values)
    {
        // An empty values array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                sb.append(separator);
            }
            if (values[i] != null)
            {
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Splits at every separator character and keeps empty parts. With no separators the text is
     * split at white space.
     */
    public static String[] split(String s, char[] separators)
    {
        // A part is closed at each separator and the rest is added after the loop. So "a,,b" split
        // on a comma gives a, an empty part and b, and an empty s gives one empty part.
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (isSeparator(s.charAt(i), separators))
            {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    private static boolean isSeparator(char c, char[] separators)
    {
        if (separators == null || separators.length == 0)
        {
            return Character.isWhitespace(c);
        }
        for (char separator : separators)
        {
            if (c == separator)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * length characters from start.
     */
    public static String substring(String s, int start, int length)
    {
        // The end index is start plus length, so substring("hello", 1, 3) gives ell.
        return s.substring(start, start + length);
    }

    public static String toLower(String s)
    {
        // Locale.ROOT keeps the result independent of the default locale.
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * s without the given characters at its end.
     */
    public static String trimEnd(String s, char[] trimChars)
    {
        int end = s.length();
        // Walks back from the end while characters match. With null or no trimChars it trims white
        // space, as split does.
        while (end > 0 && isSeparator(s.charAt(end - 1), trimChars))
        {
            end--;
        }
        return s.substring(0, end);
    }
}

/*
 * Writes and reads JSON text by hand. Strings, nullable booleans and nullable integers each have a
 * serialize and deserialize pair, and objects go through caller callbacks. serializeObject
 * collects a callback's map of names to value texts and joins it into braces. deserializeObject
 * walks the braces itself and hands each field's raw value text to a callback, which may call the
 * other deserialize methods, deserializeObject included for nested objects. skipValue finds where
 * any value ends, so names, values and array elements can be cut out as substrings before they are
 * read. The array methods apply the object methods to each element.
 */
package fm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * JSON text for the library's value objects. An object is written through a SerializeCallback
 * that puts each field's JSON value text under its name, and read back through a
 * DeserializeCallback that is given each field's name and JSON value text. "null" stands for a
 * null object, array, string or absent value.
 */
public class Serializer
{
    public static String serializeString(String value)
    {
        if (value == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                    {
                        sb.append(String.format("\\u%04x", (int)c));
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.append('"').toString();
    }

    /**
     * The string a JSON string literal holds; null for "null" or text that is no string literal.
     */
    public static String deserializeString(String json)
    {
        if (json == null)
        {
            return null;
        }
        // White space around the literal is dropped before the quotes are checked, so a padded
        // literal is still read.
        json = json.trim();
        if (json.length() < 2 || json.charAt(0) != '"' || json.charAt(json.length() - 1) != '"')
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < json.length() - 1; i++)
        {
            char c = json.charAt(i);
            if (c != '\\')
            {
                sb.append(c);
                continue;
            }
            // The character after a backslash selects the escape. Characters not listed, such as a
            // quote, a backslash or a slash, stand for themselves.
            c = json.charAt(++i);
            switch (c)
            {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    // The four hex digits after u become one char, and i moves past them so the
                    // loop resumes after the escape.
                    sb.append((char)Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public static String serializeBoolean(NullableBoolean value)
    {
        if (value == null || !value.getHasValue())
        {
            return "null";
        }
        return value.getValue() ? "true" : "false";
    }

    public static NullableBoolean deserializeBoolean(String json)
    {
        // Only the exact words true and false, after trimming, give a value. A null json, "null"
        // and any other text give an absent value.
        String s = json == null ? "" : json.trim();
        if (s.equals("true"))
        {
            return new NullableBoolean(true);
        }
        if (s.equals("false"))
        {
            return new NullableBoolean(false);
        }
        return new NullableBoolean();
    }

    public static String serializeInteger(NullableInteger value)
    {
        if (value == null || !value.getHasValue())
        {
            return "null";
        }
        return Integer.toString(value.getValue());
    }

    public static NullableInteger deserializeInteger(String json)
    {
        // A null json throws inside the try. Like any text that is not a decimal int, it yields an
        // absent value.
        try
        {
            return new NullableInteger(Integer.parseInt(json.trim()));
        }
        catch (Exception ex)
        {
            return new NullableInteger();
        }
    }

    /**
     * {"name":value,...} with the fields the callback puts, in the order it puts them.
     */
    public static <T> String serializeObject(T obj, SerializeCallback<T> callback)
    {
        if (obj == null)
        {
            return "null";
        }
        // A LinkedHashMap keeps the order in which the callback puts fields. Putting a name twice
        // keeps its first position with the last value.
        HashMap<String, String> jsonObject = new LinkedHashMap<String, String>();
        callback.invoke(obj, jsonObject);
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (String name : jsonObject.keySet())
        {
            if (!first)
            {
                sb.append(',');
            }
            first = false;
            // Names are escaped here, but each value is appended exactly as given. The callback
            // must therefore put finished JSON text, for example from serializeString or
            // serializeInteger.
            sb.append(serializeString(name)).append(':').append(jsonObject.get(name));
        }
        return sb.append('}').toString();
    }

    /**
     * A new object from the creator, given each field of the JSON object through the callback;
     * null for "null" or text that is no JSON object.
     */
    public static <T> T deserializeObject(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback)
    {
        if (json == null)
        {
            return null;
        }
        json = json.trim();
        if (!json.startsWith("{"))
        {
            return null;
        }
        // The creator runs only after the opening brace is seen, so "null" or non-object text
        // never creates an object.
        T obj = creator.invoke();
        int i = skipWhiteSpace(json, 1);
        if (i < json.length() && json.charAt(i) == '}')
        {
            return obj;
        }
        while (i < json.length())
        {
            // The name is cut out with skipValue and must be a string literal. For {"a":1} the
            // name spans indexes 1 to 4, the colon is at 4 and the value 1 spans 5 to 6. The
            // closing brace at 6 then returns the object.
            int nameEnd = skipValue(json, i);
            String name = deserializeString(json.substring(i, nameEnd));
            i = skipWhiteSpace(json, nameEnd);
            if (name == null || i >= json.length() || json.charAt(i) != ':')
            {
                throw new IllegalArgumentException("Invalid JSON object.");
            }
            int valueStart = skipWhiteSpace(json, i + 1);
            int valueEnd = skipValue(json, valueStart);
            // The callback gets the value's raw text, still quoted or bracketed, and decides how
            // to read it.
            callback.invoke(obj, name, json.substring(valueStart, valueEnd));
            i = skipWhiteSpace(json, valueEnd);
            if (i < json.length() && json.charAt(i) == ',')
            {
                i = skipWhiteSpace(json, i + 1);
            }
            else if (i < json.length() && json.charAt(i) == '}')
            {
                return obj;
            }
            else
            {
                throw new IllegalArgumentException("Invalid JSON object.");
            }
        }
        // Reached when the text ends before a closing brace, for example right after a comma.
        throw new IllegalArgumentException("Invalid JSON object.");
    }

    public static <T> String serializeObjectArray(T[] objects, SerializeCallback<T> callback)
    {
        if (objects == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < objects.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            // A null element is written as null by serializeObject.
            sb.append(serializeObject(objects[i], callback));
        }
        return sb.append(']').toString();
    }

    /**
     * The elements of a JSON array, each read as deserializeObject reads it; null for "null" or
     * text that is no JSON array.
     */
    public static <T> ArrayList<T> deserializeObjectArray(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback)
    {
        if (json == null)
        {
            return null;
        }
        json = json.trim();
        if (!json.startsWith("["))
        {
            return null;
        }
        ArrayList<T> list = new ArrayList<T>();
        int i = skipWhiteSpace(json, 1);
        if (i < json.length() && json.charAt(i) == ']')
        {
            return list;
        }
        while (i < json.length())
        {
            int end = skipValue(json, i);
            // Each element is cut out whole with skipValue and read by deserializeObject. An
            // element that is null, or that is not an object, is therefore added to the list as
            // null.
            list.add(deserializeObject(json.substring(i, end), creator, callback));
            i = skipWhiteSpace(json, end);
            if (i < json.length() && json.charAt(i) == ',')
            {
                i = skipWhiteSpace(json, i + 1);
            }
            else if (i < json.length() && json.charAt(i) == ']')
            {
                return list;
            }
            else
            {
                break;
            }
        }
        // Reached when a value is followed by something other than a comma or closing bracket, or
        // when the text ends inside the array.
        throw new IllegalArgumentException("Invalid JSON array.");
    }

    /**
     * Gives the same output as serializeObjectArray, to which it only delegates.
     */
    public static <T> String serializeObjectArrayFast(T[] objects, SerializeCallback<T> callback)
    {
        return serializeObjectArray(objects, callback);
    }

    /**
     * Gives the same result as deserializeObjectArray, to which it only delegates.
     */
    public static <T> ArrayList<T> deserializeObjectArrayFast(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback)
    {
        return deserializeObjectArray(json, creator, callback);
    }

    private static int skipWhiteSpace(String json, int i)
    {
        while (i < json.length() && Character.isWhitespace(json.charAt(i)))
        {
            i++;
        }
        return i;
    }

    /**
     * The index just past the JSON value that starts at i.
     */
    private static int skipValue(String json, int i)
    {
        if (i >= json.length())
        {
            throw new IllegalArgumentException("Unexpected end of JSON.");
        }
        char c = json.charAt(i);
        if (c == '"')
        {
            i++;
            while (i < json.length() && json.charAt(i) != '"')
            {
                // A backslash skips the next character too, so an escaped quote does not end the
                // string.
                i += json.charAt(i) == '\\' ? 2 : 1;
            }
            if (i >= json.length())
            {
                throw new IllegalArgumentException("Unterminated JSON string.");
            }
            return i + 1;
        }
        if (c == '{' || c == '[')
        {
            // Objects and arrays are walked the same way. In an object each entry is a name, a
            // colon and a value; in an array it is just a value. Each part is skipped by a
            // recursive call.
            char close = c == '{' ? '}' : ']';
            i = skipWhiteSpace(json, i + 1);
            if (i < json.length() && json.charAt(i) == close)
            {
                return i + 1;
            }
            while (true)
            {
                i = skipWhiteSpace(json, skipValue(json, i));
                if (c == '{')
                {
                    if (i >= json.length() || json.charAt(i) != ':')
                    {
                        throw new IllegalArgumentException("Invalid JSON object.");
                    }
                    // White space is skipped before and after the value, leaving i on the comma or
                    // the closing brace.
                    i = skipWhiteSpace(json, skipValue(json, skipWhiteSpace(json, i + 1)));
                }
                if (i < json.length() && json.charAt(i) == ',')
                {
                    i = skipWhiteSpace(json, i + 1);
                }
                else if (i < json.length() && json.charAt(i) == close)
                {
                    return i + 1;
                }
                else
                {
                    throw new IllegalArgumentException("Invalid JSON.");
                }
            }
        }
        // Any other value, such as a number, true or null, runs up to the next comma, closing
        // bracket or brace, or white space. Its text is not checked here but by whoever reads it.
        int start = i;
        while (i < json.length() && ",}] \t\r\n".indexOf(json.charAt(i)) < 0)
        {
            i++;
        }
        // An empty run, such as a value position holding a comma or a closing bracket, is an
        // error.
        if (i == start)
        {
            throw new IllegalArgumentException("Invalid JSON value.");
        }
        return i;
    }
}

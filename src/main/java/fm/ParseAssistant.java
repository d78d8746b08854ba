package fm;

/**
 * Number parsing.
 */
public class ParseAssistant
{
    public static long parseLongValue(String s)
    {
        return Long.parseLong(s.trim());
    }

    /**
     * True and the value in the holder when s is a decimal int; else false and 0.
     */
    public static boolean tryParseIntegerValue(String s, IntegerHolder value)
    {
        try
        {
            value.setValue(Integer.parseInt(s.trim()));
            return true;
        }
        catch (Exception ex)
        {
            value.setValue(0);
            return false;
        }
    }
}

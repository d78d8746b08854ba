package fm;

/**
 * A long passed by reference (a C# out/ref parameter).
 */
public class LongHolder
{
    private long _value;

    public LongHolder(long value)
    {
        _value = value;
    }

    public long getValue()
    {
        return _value;
    }

    public void setValue(long value)
    {
        _value = value;
    }
}

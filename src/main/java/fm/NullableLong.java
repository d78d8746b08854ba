package fm;

/**
 * A long that may be absent (a C# long?). getValue() of an absent value throws.
 */
public class NullableLong
{
    private final Long _value;

    public NullableLong()
    {
        _value = null;
    }

    public NullableLong(long value)
    {
        _value = value;
    }

    public NullableLong(Long value)
    {
        _value = value;
    }

    public boolean getHasValue()
    {
        return _value != null;
    }

    public boolean hasValue()
    {
        return getHasValue();
    }

    public long getValue()
    {
        if (_value == null)
        {
            throw new IllegalStateException("Nullable object must have a value.");
        }
        return _value;
    }

    @Override
    public String toString()
    {
        return _value == null ? "" : _value.toString();
    }
}

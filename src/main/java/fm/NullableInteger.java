/*
 * Wraps an Integer reference that is null when the value is absent. The no-argument constructor
 * gives an absent value, and so does the Integer constructor when it is given null.
 */
package fm;

/**
 * A int that may be absent (a C# int?). getValue() of an absent value throws.
 */
public class NullableInteger
{
    private final Integer _value;

    public NullableInteger()
    {
        _value = null;
    }

    public NullableInteger(int value)
    {
        _value = value;
    }

    public NullableInteger(Integer value)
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

    /**
     * Checks for null before unboxing, so an absent value raises IllegalStateException rather than
     * NullPointerException.
     */
    public int getValue()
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
        // An absent value prints as an empty string, not as null.
        return _value == null ? "" : _value.toString();
    }
}

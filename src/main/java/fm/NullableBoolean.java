/*
 * Wraps a Boolean reference that is null when the value is absent. The no-argument constructor
 * gives an absent value, and so does the Boolean constructor when it is given null.
 */
package fm;

/**
 * A boolean that may be absent (a C# boolean?). getValue() of an absent value throws.
 */
public class NullableBoolean
{
    private final Boolean _value;

    public NullableBoolean()
    {
        _value = null;
    }

    public NullableBoolean(boolean value)
    {
        _value = value;
    }

    public NullableBoolean(Boolean value)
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
    public boolean getValue()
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

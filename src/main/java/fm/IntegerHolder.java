package fm;

/**
 * A int passed by reference (a C# out/ref parameter).
 */
public class IntegerHolder
{
    private int _value;

    public IntegerHolder(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    public void setValue(int value)
    {
        _value = value;
    }
}

package fm;

/**
 * A value passed by reference (a C# out/ref parameter).
 */
public class Holder<T>
{
    private T _value;

    public Holder(T value)
    {
        _value = value;
    }

    public T getValue()
    {
        return _value;
    }

    public void setValue(T value)
    {
        _value = value;
    }
}

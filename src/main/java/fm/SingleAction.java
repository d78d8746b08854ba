package fm;

/**
 * A callback that takes one argument and returns nothing.
 */
public interface SingleAction<T>
{
    void invoke(T p);
}

package fm;

/**
 * A callback that takes one argument and returns a value.
 */
public interface SingleFunction<T, R>
{
    R invoke(T p);
}

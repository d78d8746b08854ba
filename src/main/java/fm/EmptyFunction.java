package fm;

/**
 * A callback that takes no argument and returns a value.
 */
public interface EmptyFunction<R>
{
    R invoke();
}

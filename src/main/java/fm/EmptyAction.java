package fm;

/**
 * A callback that takes no argument and returns nothing.
 */
public interface EmptyAction
{
    void invoke();
}

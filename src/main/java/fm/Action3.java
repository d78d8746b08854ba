package fm;

/**
 * A callback that takes three arguments and returns nothing.
 */
public interface Action3<T1, T2, T3>
{
    void invoke(T1 p1, T2 p2, T3 p3);
}

package fm;

/**
 * A callback that takes two arguments and returns nothing.
 */
public interface DoubleAction<T1, T2>
{
    void invoke(T1 p1, T2 p2);
}

package fm;

/**
 * A callback that takes four arguments and returns nothing.
 */
public interface Action4<T1, T2, T3, T4>
{
    void invoke(T1 p1, T2 p2, T3 p3, T4 p4);
}

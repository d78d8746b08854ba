package fm;

/**
 * A callback that takes five arguments and returns nothing.
 */
public interface Action5<T1, T2, T3, T4, T5>
{
    void invoke(T1 p1, T2 p2, T3 p3, T4 p4, T5 p5);
}

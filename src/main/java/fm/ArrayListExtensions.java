/*
 * Maps C# List calls onto java.util.ArrayList as static helpers, so translated code can call
 * getCount, addRange, insert and removeAt on a list it already holds.
 */
package fm;

import java.util.ArrayList;

/**
 * C# List members on ArrayList. getItem returns the list itself, for the indexer idiom
 * getItem(list).get(i) / .set(i, v).
 */
public class ArrayListExtensions
{
    public static <T> ArrayList<T> getItem(ArrayList<T> list)
    {
        return list;
    }

    public static <T> int getCount(ArrayList<T> list)
    {
        return list.size();
    }

    /**
     * Appends the items in array order; a null array throws NullPointerException before any item
     * is added.
     */
    public static <T> void addRange(ArrayList<T> list, T[] items)
    {
        for (T item : items)
        {
            list.add(item);
        }
    }

    public static <T> void addRange(ArrayList<T> list, Iterable<? extends T> items)
    {
        for (T item : items)
        {
            list.add(item);
        }
    }

    public static <T> void insert(ArrayList<T> list, int index, T item)
    {
        list.add(index, item);
    }

    /**
     * Calls remove(int), so the index is taken as a position and not as an element to look up.
     */
    public static <T> void removeAt(ArrayList<T> list, int index)
    {
        list.remove(index);
    }
}

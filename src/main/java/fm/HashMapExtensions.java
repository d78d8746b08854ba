package fm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * C# Dictionary members on HashMap. getItem returns the map itself, for the indexer idiom
 * getItem(map).get(key) / .put(key, value).
 */
public class HashMapExtensions
{
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map)
    {
        return map;
    }

    public static <K, V> int getCount(HashMap<K, V> map)
    {
        return map.size();
    }

    /**
     * A snapshot of the keys, so the map may change while they are walked.
     */
    public static <V> String[] getKeys(HashMap<String, V> map)
    {
        return map.keySet().toArray(new String[0]);
    }

    /**
     * A snapshot of the values.
     */
    public static <K, V> ArrayList<V> getValues(HashMap<K, V> map)
    {
        return new ArrayList<V>(map.values());
    }

    /**
     * Adds a new key; like C# Dictionary.Add, an existing key is an error.
     */
    public static <K, V> void add(HashMap<K, V> map, K key, V value)
    {
        if (map.containsKey(key))
        {
            throw new IllegalArgumentException("An item with the same key has already been added.");
        }
        map.put(key, value);
    }

    /**
     * True when the key was there.
     */
    public static <K, V> boolean remove(HashMap<K, V> map, K key)
    {
        if (!map.containsKey(key))
        {
            return false;
        }
        map.remove(key);
        return true;
    }

    /**
     * True and the value in the holder when the key is there; else false and the holder gets null.
     */
    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value)
    {
        if (map.containsKey(key))
        {
            value.setValue(map.get(key));
            return true;
        }
        value.setValue(null);
        return false;
    }
}

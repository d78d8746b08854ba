/*
 * Holds a map of named values for each object and guards each access with the instance's monitor.
 */
package fm;

import java.util.HashMap;

/**
 * Named values a caller can attach to an object.
 */
public class Dynamic
{
    private HashMap<String, Object> _dynamicProperties = new HashMap<String, Object>();

    /**
     * Returns the live map, not a copy, so changes made through it bypass this object's lock.
     */
    public synchronized HashMap<String, Object> getDynamicProperties()
    {
        return _dynamicProperties;
    }

    public synchronized void setDynamicProperties(HashMap<String, Object> dynamicProperties)
    {
        // A null map is replaced with an empty one, so the getters never see null.
        _dynamicProperties = dynamicProperties == null ? new HashMap<String, Object>() : dynamicProperties;
    }

    public synchronized Object getDynamicValue(String key)
    {
        return _dynamicProperties.get(key);
    }

    public synchronized void setDynamicValue(String key, Object value)
    {
        _dynamicProperties.put(key, value);
    }

    /**
     * True when the key was set.
     */
    public synchronized boolean unsetDynamicValue(String key)
    {
        // containsKey is checked first because a key may be mapped to null, and the result of
        // remove alone cannot tell that from an absent key.
        if (!_dynamicProperties.containsKey(key))
        {
            return false;
        }
        _dynamicProperties.remove(key);
        return true;
    }
}

package fm;

/**
 * Reads one field of a JSON object into an object, given the field name and its JSON value text (see Serializer.deserializeObject).
 */
public interface DeserializeCallback<T>
{
    void invoke(T obj, String name, String valueJson);
}

package fm;

/**
 * Writes the fields of an object into a JSON object, one name and one JSON value text per entry (see Serializer.serializeObject).
 */
public interface SerializeCallback<T>
{
    void invoke(T obj, java.util.HashMap<String, String> jsonObject);
}

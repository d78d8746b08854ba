package fm;

import java.util.HashMap;

/**
 * An integer per string key (for example a send result per peer id).
 */
public class IntegerMap extends HashMap<String, Integer>
{
    private static final long serialVersionUID = 1L;
}

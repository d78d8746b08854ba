/*
 * Enumerates the TURN operations, each with a fixed integer code. A static map built when the
 * class loads turns a code back into its constant.
 */
package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A TURN operation.
 */
public enum RelayOperation {

    /**
     * An allocate operation.
     */
    Allocate(1),

    /**
     * A create permission operation.
     */
    CreatePermission(2),

    /**
     * A refresh operation.
     */
    Refresh(3),

    /**
     * A channel bind operation.
     */
    ChannelBind(4);

    private final int value;

    RelayOperation(final int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    private static final Map<Integer, RelayOperation> lookup
            = new HashMap<Integer, RelayOperation>();

    static {
        // Every constant is added under its code; if two constants shared a code, only the later
        // one would stay in the map.
        for (RelayOperation s : EnumSet.allOf(RelayOperation.class))
            lookup.put(s.getAssignedValue(), s);
    }

    public static RelayOperation getByAssignedValue(int assignedValue) {
        // An unknown code, such as 5, returns null rather than throwing.
        return lookup.get(assignedValue);
    }

}

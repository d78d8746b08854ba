/*
 * Lists the SCTP initialization states with fixed integer codes 1 to 4, and maps a code back to
 * its state through a table filled once when the enum class loads.
 */
package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum ICESctpInitializationState
{
    Inactive(1),
    Running(2),
    Failed(3),
    Finished(4);

    /**
     * Filled by the static block; a code with no state, such as 0 or 5, has no entry.
     */
    private static final Map<Integer, ICESctpInitializationState> lookup = new HashMap<Integer, ICESctpInitializationState>();

    static
    {
        for (ICESctpInitializationState s : EnumSet.allOf(ICESctpInitializationState.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    private final int value;

    ICESctpInitializationState(int value)
    {
        this.value = value;
    }

    public int getAssignedValue()
    {
        return this.value;
    }

    /**
     * Returns null for any value outside 1 to 4, since HashMap.get gives null for a missing key.
     */
    public static ICESctpInitializationState getByAssignedValue(int value)
    {
        return lookup.get(value);
    }
}

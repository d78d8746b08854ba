/*
 * Maps DTLS versions to integer codes; a static table, built once from every constant, lets
 * getByAssignedValue turn a code back into its constant, and an unknown code yields null.
 */
package fm.icelink;

/**
 * Enum representing DTLS protocol versions.
 */
public enum ProtocolVersion
{
    /**
     * DTLS 1.0.
     */
    Dtls10(1),

    /**
     * DTLS 1.2.
     */
    Dtls12(2);
	private static final java.util.Map<Integer, ProtocolVersion> lookup = new java.util.HashMap<Integer, ProtocolVersion>();

    static
	{
		for (ProtocolVersion s : java.util.EnumSet.allOf(ProtocolVersion.class))
        {
			lookup.put(s.getAssignedValue(), s);
        }
	}

    private final int value;

    ProtocolVersion(int value)
	{
		this.value = value;
	}

    public int getAssignedValue()
	{
		return value;
	}

    public static ProtocolVersion getByAssignedValue(int value)
	{
		return lookup.get(value);
	}
}

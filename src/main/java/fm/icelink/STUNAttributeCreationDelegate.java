package fm.icelink;

/**
 * Builds a STUN attribute from its value bytes (see STUNAttribute.registerAttribute).
 */
public interface STUNAttributeCreationDelegate
{
	STUNAttribute invoke(STUNAttributeCreationArgs args);
}

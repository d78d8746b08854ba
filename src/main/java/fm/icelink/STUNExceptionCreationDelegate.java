package fm.icelink;

/**
 * Builds the STUN exception for an error response (see STUNException.registerException).
 */
public interface STUNExceptionCreationDelegate
{
	STUNException invoke(STUNExceptionCreationArgs args);
}

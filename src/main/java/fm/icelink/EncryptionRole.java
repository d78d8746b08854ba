package fm.icelink;

/**
 * DTLS role of a stream, as the SDP setup attribute tells it: Active is the DTLS client, Passive
 * the DTLS server, and Default ("actpass") leaves the choice to the answer.
 */
public enum EncryptionRole
{
    Default,
    Active,
    Passive
}

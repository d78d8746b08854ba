package fm.icelink;

/**
 * The direction media flows in on a stream, as seen from the local peer.
 */
public enum Direction
{
    SendReceive,
    SendOnly,
    ReceiveOnly,
    Inactive
}

package fm.icelink;

/**
 * The role of a TCP connection to the server: not yet known, the control connection of a TCP
 * allocation, or a client data connection bound to a peer connection.
 */
enum TURNTcpConnectionType
{
    Unknown,
    Control,
    ClientData
}

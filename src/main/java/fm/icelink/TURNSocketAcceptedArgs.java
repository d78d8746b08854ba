package fm.icelink;

import fm.TcpSocket;

/**
 * A peer connection accepted on the relay socket of a TCP allocation.
 */
class TURNSocketAcceptedArgs
{
    private TURNTcpAllocation _allocation;
    private TcpSocket _socket;
    private VirtualTcpSocket _virtualSocket;

    public TURNSocketAcceptedArgs(TURNTcpAllocation allocation, TcpSocket socket, VirtualTcpSocket virtualSocket)
    {
        _allocation = allocation;
        _socket = socket;
        _virtualSocket = virtualSocket;
    }

    public TURNTcpAllocation getAllocation()
    {
        return _allocation;
    }

    public TcpSocket getSocket()
    {
        return _socket;
    }

    public VirtualTcpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }
}

package fm.icelink;

import java.util.HashMap;

/**
 * An in-memory network interface with an IP address of its own. Virtual sockets bound to an
 * adapter's address reach each other through one table per process, keyed by "ip:port";
 * nothing leaves the process. A server or conference given adapters runs on them instead of the
 * host's network.
 */
public class VirtualAdapter
{
    private static final HashMap<String, VirtualUdpSocket> _udpSockets = new HashMap<String, VirtualUdpSocket>();
    private static final HashMap<String, VirtualTcpSocket> _tcpSockets = new HashMap<String, VirtualTcpSocket>();

    private String _ipAddress;

    public VirtualAdapter(String ipAddress)
    {
        _ipAddress = ipAddress;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    static int bind(VirtualUdpSocket socket, String ipAddress, int port) throws Exception
    {
        return bind(_udpSockets, socket, ipAddress, port);
    }

    static int bind(VirtualTcpSocket socket, String ipAddress, int port) throws Exception
    {
        return bind(_tcpSockets, socket, ipAddress, port);
    }

    static void unbind(VirtualUdpSocket socket, String ipAddress, int port)
    {
        unbind(_udpSockets, socket, ipAddress, port);
    }

    static void unbind(VirtualTcpSocket socket, String ipAddress, int port)
    {
        unbind(_tcpSockets, socket, ipAddress, port);
    }

    static VirtualUdpSocket getUdpSocket(String ipAddress, int port)
    {
        synchronized (_udpSockets)
        {
            return _udpSockets.get(ipAddress + ":" + port);
        }
    }

    /**
     * Port 0 takes the first free port from 49152 up; a port already bound on that address throws.
     */
    private static <T> int bind(HashMap<String, T> sockets, T socket, String ipAddress, int port) throws Exception
    {
        synchronized (sockets)
        {
            if (port == 0)
            {
                port = 49152;
                while (port < 65536 && sockets.containsKey(ipAddress + ":" + port))
                {
                    port++;
                }
            }
            if (port >= 65536 || sockets.containsKey(ipAddress + ":" + port))
            {
                throw new Exception(fm.StringExtensions.format("Virtual address {0}:{1} is in use.", ipAddress, fm.IntegerExtensions.toString(port)));
            }
            sockets.put(ipAddress + ":" + port, socket);
            return port;
        }
    }

    private static <T> void unbind(HashMap<String, T> sockets, T socket, String ipAddress, int port)
    {
        synchronized (sockets)
        {
            if (sockets.get(ipAddress + ":" + port) == socket)
            {
                sockets.remove(ipAddress + ":" + port);
            }
        }
    }
}

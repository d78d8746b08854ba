package fm.icelink;

import fm.Dynamic;

/**
 * The virtual socket behind the args of a TCP operation (null for a real socket's), kept as a
 * dynamic value of the args.
 */
public class TcpOutputArgsExtensions
{
    private static final String Key = "fm.icelink.VirtualTcpSocket";

    public static VirtualTcpSocket getVirtualSocket(Dynamic args)
    {
        return (VirtualTcpSocket)args.getDynamicValue(Key);
    }

    static void setVirtualSocket(Dynamic args, VirtualTcpSocket socket)
    {
        args.setDynamicValue(Key, socket);
    }
}

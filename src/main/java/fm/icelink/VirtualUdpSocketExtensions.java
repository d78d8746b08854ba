package fm.icelink;

import fm.Dynamic;

/**
 * The virtual socket behind the args of a UDP operation (null for a real socket's), kept as a
 * dynamic value of the args.
 */
public class VirtualUdpSocketExtensions
{
    private static final String Key = "fm.icelink.VirtualUdpSocket";

    public static VirtualUdpSocket getVirtualSocket(Dynamic args)
    {
        return (VirtualUdpSocket)args.getDynamicValue(Key);
    }

    static void setVirtualSocket(Dynamic args, VirtualUdpSocket socket)
    {
        args.setDynamicValue(Key, socket);
    }
}

package fm.icelink;

import fm.TcpAcceptSuccessArgs;

/**
 * The accepted virtual socket of a virtual accept (null for a real socket's), kept as a dynamic
 * value of the args.
 */
public class TcpAcceptSuccessArgsExtensions
{
    private static final String Key = "fm.icelink.VirtualAcceptSocket";

    public static VirtualTcpSocket getVirtualAcceptSocket(TcpAcceptSuccessArgs args)
    {
        return (VirtualTcpSocket)args.getDynamicValue(Key);
    }
}

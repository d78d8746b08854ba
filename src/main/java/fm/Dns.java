package fm;

import java.net.InetAddress;

/**
 * Host name lookup on a thread of its own. The callback gets the addresses found, or an empty
 * array when the name cannot be resolved, and the state.
 */
public class Dns
{
    public static void resolve(final String host, final DoubleAction<String[], Object> callback, final Object state)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                String[] addresses;
                try
                {
                    InetAddress[] found = InetAddress.getAllByName(host);
                    addresses = new String[found.length];
                    for (int i = 0; i < found.length; i++)
                    {
                        addresses[i] = found[i].getHostAddress();
                    }
                }
                catch (Exception ex)
                {
                    addresses = new String[0];
                }
                callback.invoke(addresses, state);
            }
        }, "fm.Dns");
        thread.setDaemon(true);
        thread.start();
    }
}

package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;

import java.util.ArrayList;

/** 
 * A ServerArray object is a collection of STUN/TURN server instances.
 */
public class ServerArray extends Dynamic
{

    private String __publicIPAddress;

    public String getPublicIPAddress()
    {
        return __publicIPAddress;
    }

    private Server[] __servers;

    public Server[] getServers()
    {
        return __servers;
    }

    private boolean __tcpEnabled;

    public boolean getTcpEnabled()
    {
        return __tcpEnabled;
    }

    /** 
     * Create a server array.
     * @param enableTcp True to enable TCP support.
     */
    public ServerArray(boolean enableTcp)
    {
        // The TCP setting is fixed at construction, and every server started later uses it.
        __tcpEnabled = enableTcp;
    }

    /** 
     * Create a server array.
     */
    public ServerArray()
    {
        this(false);
    }
    
    /** 
     * Set the public IP address.
     * @param value The public IP address.
     */
    public void setPublicIPAddress(String value)
    {
        __publicIPAddress = value;
        
        // Servers that are already running get the new value here. Servers started later pick it
        // up when they start.
        if (__servers != null)
        {
            for (Server server : __servers)
            {
                server.setPublicIPAddress(value);
            }
        }
    }

    /** 
     * Start servers.
     * @param ipAddresses IP address.
     * @param port Port.
     * @throws Exception
     * @throws STUNUnauthorizedException
     * @throws STUNStaleNonceException
     * @throws STUNAllocationMismatchException
     * @throws STUNBadRequestException
     * @throws STUNUnsupportedTransportProtocolException
     * @throws STUNWrongCredentialsException
     * @throws STUNConnectionAlreadyExistsException
     */
    public void start(String[] ipAddresses, int port) throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
    {
        // Servers are collected locally and published to __servers only after every start has
        // returned without throwing.
        ArrayList<Server> servers = new ArrayList<Server>();
        
        for (String ipAddress : ipAddresses)
        {
            // Every address gets its own server, and all of them use the same port.
            Server server = new Server(getTcpEnabled());
            server.setPublicIPAddress(getPublicIPAddress());
            try
            {
                server.start(ipAddress, port);
            }
            catch (Exception ex)
            {
                // Servers already started on earlier addresses are stopped before the error is passed on.
                for (Server started : servers)
                {
                    started.stop();
                }
                throw ex;
            }
            servers.add(server);
        }
        
        __servers = servers.toArray(new Server[0]);
    }
    
    /** 
     * Start servers.
     * @param ipAddresses IP addresses.
     * @throws Exception
     * @throws STUNUnauthorizedException
     * @throws STUNStaleNonceException
     * @throws STUNAllocationMismatchException
     * @throws STUNBadRequestException
     * @throws STUNUnsupportedTransportProtocolException
     * @throws STUNWrongCredentialsException
     * @throws STUNConnectionAlreadyExistsException
     */
    public void start(String[] ipAddresses) throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
    {
        // 3478 is the standard STUN/TURN port.
        start(ipAddresses, 3478);
    }
    
    /** 
     * Start servers on all available local network IP addresses.
     * @throws Exception
     * @throws STUNUnauthorizedException
     * @throws STUNStaleNonceException
     * @throws STUNAllocationMismatchException
     * @throws STUNBadRequestException
     * @throws STUNUnsupportedTransportProtocolException
     * @throws STUNWrongCredentialsException
     * @throws STUNConnectionAlreadyExistsException
     */
    public void start() throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
    {
        String[] ipAddresses = LocalNetwork.getIPAddresses(false, true);
        
        // No usable local address is an error rather than a silent start with zero servers.
        if (ipAddresses == null || ArrayExtensions.getLength(ipAddresses) == 0)
        {
            throw new Exception("Local IP address could not be determined.");
        }
        
        start(ipAddresses);
    }
    
    /** 
     * Stop servers.
     */
    public void stop()
    {
        Server[] servers = getServers();
        if (servers != null)
        {
            for (Server server : servers)
            {
                server.stop();
            }
        }
        
        // Cleared so that getServers returns null and setPublicIPAddress no longer reaches stopped
        // servers.
        __servers = null;
    }
    
}

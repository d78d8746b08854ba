package fm.icelink;

import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.HashMap;

/**
 * A relay allocation held for one client address. It expires lifetime seconds after it was made
 * or last refreshed, and then calls onExpire with the client address. Permissions (per peer IP)
 * last 300 seconds and channel bindings 600 seconds, each renewed when added again.
 */
abstract class TURNAllocation
{
    private static final long PermissionLifetime = 300000;
    private static final long ChannelBindingLifetime = 600000;

    private byte[] _transactionId;
    private byte[] _reservation;
    private TransportAddress _clientAddress;
    private String _username;
    private String _realm;
    private int _lastLifetime;
    private long _expires;
    private TimeoutTimer _expireTimer;
    private HashMap<String, Long> _permissions = new HashMap<String, Long>();
    private HashMap<Integer, TransportAddress> _channelPeers = new HashMap<Integer, TransportAddress>();
    private HashMap<Integer, Long> _channelExpires = new HashMap<Integer, Long>();

    protected TURNAllocation(byte[] transactionId, byte[] reservation, TransportAddress clientAddress, String username, String realm, int lifetime, final SingleAction<TransportAddress> onExpire)
    {
        _transactionId = transactionId;
        _reservation = reservation;
        _clientAddress = clientAddress;
        _username = username;
        _realm = realm;
        final TransportAddress address = clientAddress;
        _expireTimer = new TimeoutTimer(new SingleAction<Object>()
        {
            public void invoke(Object state)
            {
                if (onExpire != null)
                {
                    onExpire.invoke(address);
                }
            }
        }, null);
        refresh(lifetime);
    }

    public byte[] getTransactionId()
    {
        return _transactionId;
    }

    public byte[] getReservation()
    {
        return _reservation;
    }

    public TransportAddress getClientAddress()
    {
        return _clientAddress;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getRealm()
    {
        return _realm;
    }

    public abstract String getLocalIPAddress();

    public abstract int getLocalPort();

    public synchronized int getLastLifetime()
    {
        return _lastLifetime;
    }

    public synchronized boolean getIsExpired()
    {
        return System.currentTimeMillis() >= _expires;
    }

    /**
     * Extends the allocation to lifetime seconds from now.
     */
    public synchronized void refresh(int lifetime)
    {
        _lastLifetime = lifetime;
        _expires = System.currentTimeMillis() + lifetime * 1000L;
        _expireTimer.start(lifetime * 1000);
    }

    /**
     * Returns true for a new (or lapsed) permission, false when a live one is extended.
     */
    public synchronized boolean addPermission(String ipAddress)
    {
        boolean added = !hasPermission(ipAddress);
        _permissions.put(ipAddress, System.currentTimeMillis() + PermissionLifetime);
        return added;
    }

    public synchronized boolean hasPermission(String ipAddress)
    {
        Long expires = _permissions.get(ipAddress);
        return expires != null && System.currentTimeMillis() < expires;
    }

    /**
     * Returns true for a new (or lapsed) binding, false when a live one is extended.
     */
    public synchronized boolean addChannelBinding(TransportAddress peerAddress, int channelNumber)
    {
        boolean added = hasChannelBindingNumber(channelNumber) == null;
        _channelPeers.put(channelNumber, peerAddress);
        _channelExpires.put(channelNumber, System.currentTimeMillis() + ChannelBindingLifetime);
        return added;
    }

    /**
     * The peer bound to the channel number, or null.
     */
    public synchronized TransportAddress hasChannelBindingNumber(int channelNumber)
    {
        Long expires = _channelExpires.get(channelNumber);
        return expires != null && System.currentTimeMillis() < expires ? _channelPeers.get(channelNumber) : null;
    }

    /**
     * The channel number bound to the peer address, or 0.
     */
    public synchronized int hasChannelBindingAddress(TransportAddress peerAddress)
    {
        for (Integer channelNumber : _channelPeers.keySet())
        {
            TransportAddress bound = hasChannelBindingNumber(channelNumber);
            if (bound != null && bound.getIPAddress().equals(peerAddress.getIPAddress()) && bound.getPort() == peerAddress.getPort())
            {
                return channelNumber;
            }
        }
        return 0;
    }

    public void close()
    {
        _expireTimer.stop();
    }
}

package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;
import fm.EmptyFunction;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * A relayed candidate: an address allocated on a TURN server for a host candidate's socket.
 * What it sends goes to the server in Send indications, and what the server relays arrives in
 * Data indications on the host candidate's socket. It keeps the allocation's long-term
 * credentials to refresh the allocation, to create permissions for peers and to delete it.
 */
class ICEUdpRelayedCandidate extends ICEUdpCandidate
{
    private ICEUdpHostCandidate _hostCandidate;
    private TransportAddress _mappedAddress;
    private TransportAddress _serverAddress;
    private int _lifetime;
    private String _username;
    private String _realm;
    private String _turnPassword;
    private String _nonce;
    /**
     * When the allocation runs out, in milliseconds.
     */
    private long _expiresTimestamp;

    /**
     * For a remote candidate everything after mappedAddress (its related address) is null or 0.
     */
    public ICEUdpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpHostCandidate hostCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String username, String realm, String password, String nonce)
    {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
        _hostCandidate = hostCandidate;
        _mappedAddress = mappedAddress;
        _serverAddress = serverAddress;
        _username = username;
        _realm = realm;
        _turnPassword = password;
        _nonce = nonce;
        updateLifetime(lifetime);
        if (hostCandidate != null)
        {
            hostCandidate.addRelayedCandidate(this);
        }
    }

    int getTypePreference()
    {
        return 0;
    }

    TransportAddress getBaseAddress()
    {
        return _hostCandidate == null ? null : _hostCandidate.getBaseAddress();
    }

    TransportAddress getServerAddressForFoundation()
    {
        return _serverAddress;
    }

    TransportAddress getRelatedAddress()
    {
        return _mappedAddress;
    }

    public ICEMessageBroker getMessageBroker()
    {
        return _hostCandidate == null ? null : _hostCandidate.getMessageBroker();
    }

    /**
     * The TURN server that relays for this candidate.
     */
    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    private static long getTimestamp()
    {
        return DateExtensions.getTicks(DateExtensions.getUtcNow()) / 10000L;
    }

    private void updateLifetime(int lifetime)
    {
        _lifetime = lifetime;
        _expiresTimestamp = getTimestamp() + lifetime * 1000L;
    }

    /**
     * True once less than a minute of the allocation is left.
     */
    public boolean needsRefresh()
    {
        return getTimestamp() > _expiresTimestamp - 60000L;
    }

    /**
     * Adds the long-term credentials to a request to the TURN server.
     */
    private void authenticate(STUNMessage request) throws Exception
    {
        request.setUsername(new STUNUsernameAttribute(_username));
        request.setRealm(new STUNRealmAttribute(_realm));
        if (!StringExtensions.isNullOrEmpty(_nonce))
        {
            request.setNonce(new STUNNonceAttribute(_nonce));
        }
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(_username, _realm, _turnPassword)));
    }

    /**
     * Sends a new request to the TURN server. A stale-nonce answer is retried once with a fresh
     * request carrying the nonce the server gave; any other failure goes to onFailure.
     */
    private void sendToServer(final EmptyFunction<STUNMessage> createRequest, final int maxAttempts, final boolean retryStaleNonce, final SingleAction<ICESendRequestSuccessArgs> onSuccess, final SingleAction<Exception> onFailure) throws Exception
    {
        STUNMessage request = createRequest.invoke();
        authenticate(request);
        ICESendRequestArgs args = new ICESendRequestArgs(request, _serverAddress);
        args.setMaxAttempts(maxAttempts);
        final ICEUdpRelayedCandidate candidate = this;
        args.setOnSuccess(onSuccess);
        args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) {
            try
            {
                if (retryStaleNonce && e.getException() instanceof STUNStaleNonceException)
                {
                    candidate._nonce = ((STUNStaleNonceException)e.getException()).getNonce().getValue();
                    candidate.sendToServer(createRequest, maxAttempts, false, onSuccess, onFailure);
                }
                else
                {
                    onFailure.invoke(e.getException());
                }
            }
            catch (Exception ex)
            {
                onFailure.invoke(ex);
            }
        } });
        getMessageBroker().sendRequest(args);
    }

    private EmptyFunction<STUNMessage> refreshRequest(final int lifetime)
    {
        return new EmptyFunction<STUNMessage>() { public STUNMessage invoke() {
            STUNRefreshRequest request = new STUNRefreshRequest();
            request.setLifetime(new STUNLifetimeAttribute(lifetime));
            return request;
        } };
    }

    /**
     * Extends the allocation by its lifetime.
     */
    public void refresh(final ICERefreshArgs refreshArgs) throws Exception
    {
        final ICEUdpRelayedCandidate candidate = this;
        sendToServer(refreshRequest(_lifetime), 5, true, new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
            STUNLifetimeAttribute lifetime = e.getResponse().getLifetime();
            candidate.updateLifetime(lifetime == null ? candidate._lifetime : lifetime.getLifetime());
            if (refreshArgs.getOnSuccess() != null)
            {
                ICERefreshSuccessArgs args = new ICERefreshSuccessArgs();
                args.setDynamicProperties(refreshArgs.getDynamicProperties());
                refreshArgs.getOnSuccess().invoke(args);
            }
        } }, new SingleAction<Exception>() { public void invoke(Exception ex) {
            if (refreshArgs.getOnFailure() != null)
            {
                ICERefreshFailureArgs args = new ICERefreshFailureArgs();
                args.setException(ex);
                args.setDynamicProperties(refreshArgs.getDynamicProperties());
                refreshArgs.getOnFailure().invoke(args);
            }
        } });
    }

    /**
     * Asks the server to relay between this candidate and the IP address of a remote candidate.
     */
    public void createPermission(final ICECreatePermissionArgs createPermissionArgs) throws Exception
    {
        final ICECandidate remoteCandidate = createPermissionArgs.getRemoteCandidate();
        sendToServer(new EmptyFunction<STUNMessage>() { public STUNMessage invoke() {
            STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
            request.setXorPeerAddress(new STUNXorPeerAddressAttribute(remoteCandidate.getIPAddress(), remoteCandidate.getPort(), request.getTransactionId()));
            return request;
        } }, 5, true, new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
            if (createPermissionArgs.getOnSuccess() != null)
            {
                ICECreatePermissionSuccessArgs args = new ICECreatePermissionSuccessArgs();
                args.setDynamicProperties(createPermissionArgs.getDynamicProperties());
                createPermissionArgs.getOnSuccess().invoke(args);
            }
        } }, new SingleAction<Exception>() { public void invoke(Exception ex) {
            if (createPermissionArgs.getOnFailure() != null)
            {
                ICECreatePermissionFailureArgs args = new ICECreatePermissionFailureArgs();
                args.setException(ex);
                args.setDynamicProperties(createPermissionArgs.getDynamicProperties());
                createPermissionArgs.getOnFailure().invoke(args);
            }
        } });
    }

    /**
     * Deletes the allocation (a refresh with lifetime 0) and runs the callback state when the
     * server answered or the request gave up.
     */
    public void deallocate(final CallbackState callbackState) throws Exception
    {
        if (_hostCandidate != null)
        {
            _hostCandidate.removeRelayedCandidate(this);
        }
        sendToServer(refreshRequest(0), 1, true, new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
            if (callbackState != null)
            {
                callbackState.execute();
            }
        } }, new SingleAction<Exception>() { public void invoke(Exception ex) {
            fm.Log.debug("Could not delete TURN allocation.", ex);
            if (callbackState != null)
            {
                callbackState.execute();
            }
        } });
    }
}

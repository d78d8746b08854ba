/*
 * Runs one TCP connection to a TURN server, reading STUN messages from either a real socket or a
 * virtual socket and answering them through a Server. Bytes arrive through a receive loop that
 * startListening begins: receive, receiveSuccess, processBuffer, process, then sendResponse, with
 * receiveComplete re-arming the next receive. The first allocate or connection-bind request fixes
 * the connection's role as control or client data. A connect request on a control connection opens
 * a peer TCP link and starts a bind timer. A later client data connection must claim that link
 * with a connection-bind request through updateWithClientDataConnection before the timer fires.
 */
package fm.icelink;

import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;

/**
 * Each instance wraps exactly one accepted socket, whichever of the two constructor arguments is
 * non-null, and keeps its own parse buffer, role and at most one pending peer link.
 */
class TURNTcpConnection extends fm.Dynamic
{
    /**
     * Set only by an allocate request on this same connection, and only when the Server hands back
     * a TURNTcpAllocation; processConnectRequest refuses to run while it is null.
     */
    private TURNTcpAllocation _allocation;
    private TransportAddress _clientAddress;
    private SingleAction<byte[]> _clientDataCallback;
    /**
     * The client data connection that claimed this control connection's peer link; assigned only
     * after the bind timer was stopped in time.
     */
    private TURNTcpConnection _clientDataConnection;
    /**
     * Holds -1 whenever no peer link is pending or bound: at construction, after a failed connect
     * and after a bind timeout.
     */
    private long _connectionId;
    /**
     * A non-null value means a connect is in progress or complete, which makes any further connect
     * request fail with a connection-already-exists error.
     */
    private TransportAddress _peerAddress;
    private Server _server;
    private TransportAddress _serverAddress;
    private TcpSocket _socket;
    private TURNTcpConnectionType _type;
    private VirtualTcpSocket _virtualSocket;
    /**
     * Guarded by _listeningLock so that repeated startListening calls start only one receive loop.
     */
    private boolean _listening = false;
    private Object _listeningLock = new Object();
    /**
     * Built on the first receive and then reused for every later receiveAsync call, so the three
     * handlers are wired once.
     */
    private TcpReceiveArgs _tcpReceiveArgs = null;
    /**
     * Holds STUN bytes that have not yet formed a complete message; client data connections never
     * write to it.
     */
    private fm.ByteCollection _receiveBuffer = new fm.ByteCollection();
    /**
     * Non-null only between a successful peer connect and either the bind timeout or a successful
     * connection bind.
     */
    private TimeoutTimer _receiveConnectionBindTimer = null;
    private SingleAction<TcpReceiveSuccessArgs> _receiveSuccessEvent;
    private SingleAction<TcpReceiveFailureArgs> _receiveFailureEvent;
    private SingleAction<TcpReceiveCompleteArgs> _receiveCompleteEvent;

    /**
     * Shared by startListening and receiveComplete, so the loop stops by itself once either socket
     * reports closed.
     */
    private void doReceive()
    {
        if (!this.getIsClosed())
        {
            this.receive();
        }
    }

    public TransportAddress getClientAddress()
    {
        return this._clientAddress;
    }

    public long getConnectionId()
    {
        return this._connectionId;
    }

    public boolean getIsClosed()
    {
        // Only the socket that is present counts; with both sockets null this returns false.
        return (this.getSocket() != null && this.getSocket().getIsClosed()) || (this.getVirtualSocket() != null && this.getVirtualSocket().getIsClosed());
    }

    public TransportAddress getPeerAddress()
    {
        return this._peerAddress;
    }

    public Server getServer()
    {
        return this._server;
    }

    public TransportAddress getServerAddress()
    {
        return this._serverAddress;
    }

    public fm.TcpSocket getSocket()
    {
        return this._socket;
    }

    public TURNTcpConnectionType getType()
    {
        return this._type;
    }

    public VirtualTcpSocket getVirtualSocket()
    {
        return this._virtualSocket;
    }

    private void onConnectFailure(TcpConnectFailureArgs e) throws Exception
    {
        // Reached asynchronously from the allocation's connect attempt, so the response is put
        // into the state and sent through the stored callback rather than returned.
        final TURNTcpConnectState state = (TURNTcpConnectState)((TURNTcpConnectState)e.getState());
        final STUNConnectRequest request = state.getRequest();

        if (e.getTimedOut())
        {
            fm.Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection timed out.", new String[] { this.getClientAddress().toString(), this.getPeerAddress().toString() });
        }
        else
        {
            fm.Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection failed ({2}).", new String[] { this.getClientAddress().toString(), this.getPeerAddress().toString(), e.getException().getMessage() });
        }

        // Reset.
        this.setPeerAddress(null);
        // Clearing the peer address and ID lets the same control connection try another connect
        // request later.
        this.setConnectionId(-1);

        // Create response.
        state.setResponse(this.getServer().createExceptionResponse(request, this.getClientAddress(), new STUNConnectionTimeoutOrFailureException()));

        // Call callback.
        this.processConnectRequestCallback(state);
    }

    /**
     * Like the failure path, this runs after process has already returned, so the reply travels
     * through the callback kept in the state.
     */
    private void onConnectSuccess(TcpConnectSuccessArgs e) throws Exception
    {
        // Get state.
        final TURNTcpConnectState state = (TURNTcpConnectState)((TURNTcpConnectState)e.getState());
        final STUNConnectRequest request = state.getRequest();

        // Log.
        if (fm.Log.getIsDebugEnabled())
        {
            fm.Log.debugFormat("Processed TCP connect request from {0} to {1}.", new String[] { this.getClientAddress().toString(), this.getPeerAddress().toString() });
        }

        // Create response.
        STUNConnectResponse response = new STUNConnectResponse(request.getTransactionId(), true);
        // The client must echo this ID in a connection-bind request on a new connection;
        // processConnectionBindRequest looks it up through the Server.
        response.setConnectionId(new STUNConnectionIdAttribute(this.getConnectionId()));

        // Update state.
        state.setResponse(response);

        // Start timer.
        final TURNTcpConnection connection = this;
        // The timer's handler swallows any exception, so a failure during the timeout reset cannot
        // escape onto the timer's thread.
        _receiveConnectionBindTimer = new TimeoutTimer(new SingleAction<Object>() {
            @Override
            public void invoke(Object state)
            {
                try
                {
                    connection.receiveConnectionBindTimeout(state);
                }
                catch (Exception ex)
                {
                    // pass
                }
            }
        }, null);
        // The client has 30000 ms to bind a data connection to this peer link; if it does not,
        // receiveConnectionBindTimeout clears the peer address and ID.
        _receiveConnectionBindTimer.start(30000);

        // Call callback.
        this.processConnectRequestCallback(state);
    }

    /**
     * Dispatches on the concrete request class. Each branch checks the connection role, raises a
     * before event that may cancel with an error response, and then raises an after event. Every
     * branch except connect hands its response to the callback synchronously at the end. An
     * unmatched request class leaves the response null, so nothing is sent.
     */
    private void process(STUNMessage request, SingleAction<STUNMessage> callback) throws STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, Exception, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
    {
        STUNMessage response = null;

        try
        {
            // Initialize.
            ServerEventArgs e = new ServerEventArgs(this.getServer(), this.getClientAddress());
            // Filled in by the Server's authentication through a holder; when it is set, the
            // response is signed below with message integrity and fingerprint.
            byte[] longTermKeyBytes = null;

            // Process request.
            if (request instanceof STUNAllocateRequest)
            {
                // Log.
                if (fm.Log.getIsDebugEnabled())
                {
                    fm.Log.debugFormat("Processing TCP allocate request from {0}.", new String[] { this.getClientAddress().toString() });
                }

                // Check type.
                if (!fm.Global.equals(this.getType(), TURNTcpConnectionType.Unknown))
                {
                    // A second allocate, or an allocate on a bound data connection, lands here;
                    // the catch below turns the exception into an error response for the client.
                    throw new STUNBadRequestException();
                }

                // Update type.
                this.setType(TURNTcpConnectionType.Control);

                // Set info.
                e.setAllocateInfo(new AllocateInfo(request));

                // Raise event.
                if (this.getServer().raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Tcp, e))
                {
                    // Process request.
                    fm.Holder<byte[]> longTermKeyHolder = new fm.Holder<byte[]>(longTermKeyBytes);
                    fm.Holder<TURNAllocation> allocationHolder = new fm.Holder<TURNAllocation>(null);
                    // The two holders stand in for out parameters: the key used for signing and
                    // the allocation record that later connect requests rely on.
                    response = this.getServer().processAllocateRequest((STUNAllocateRequest)request, ProtocolType.Tcp, this.getServerAddress(), null, null, this.getClientAddress(), longTermKeyHolder, allocationHolder);
                    longTermKeyBytes = longTermKeyHolder.getValue();
                    TURNAllocation allocation = allocationHolder.getValue();
                    // An allocation of any other class is ignored, which leaves _allocation null
                    // and makes later connect requests fail with an allocation mismatch.
                    if (allocation instanceof TURNTcpAllocation)
                    {
                        _allocation = (TURNTcpAllocation)allocation;
                    }

                    // Set info.
                    e.setAllocateInfo(new AllocateInfo(request, response));

                    // Raise event.
                    this.getServer().raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Tcp, e);

                    // Log.
                    if (fm.Log.getIsDebugEnabled())
                    {
                        fm.Log.debugFormat("Processed TCP allocate request from {0}.", new String[] { this.getClientAddress().toString() });
                    }
                }
                else
                {
                    // Create a cancellation response.
                    response = this.getServer().createErrorResponse(request, this.getClientAddress(), e.getCancelledError());
                }
            }
            else if (request instanceof STUNRefreshRequest)
            {
                // Log.
                if (fm.Log.getIsDebugEnabled())
                {
                    fm.Log.debugFormat("Processing TCP refresh request from {0}.", new String[] { this.getClientAddress().toString() });
                }

                // Check type.
                if (!fm.Global.equals(this.getType(), TURNTcpConnectionType.Control))
                {
                    throw new STUNBadRequestException();
                }

                // Set info.
                e.setRefreshInfo(new RefreshInfo(request));

                // Raise event.
                if (this.getServer().raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Tcp, e))
                {
                    // Process request.
                    fm.Holder<byte[]> longTermKeyHolder = new fm.Holder<byte[]>(longTermKeyBytes);
                    response = this.getServer().processRefreshRequest((STUNRefreshRequest)request, this.getClientAddress(), longTermKeyHolder);
                    longTermKeyBytes = longTermKeyHolder.getValue();

                    // Set info.
                    e.setRefreshInfo(new RefreshInfo(request, response));

                    // Raise event.
                    this.getServer().raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Tcp, e);

                    // Log.
                    if (fm.Log.getIsDebugEnabled())
                    {
                        fm.Log.debugFormat("Processed TCP refresh request from {0}.", new String[] { this.getClientAddress().toString() });
                    }
                }
                else
                {
                    // Create a cancellation response.
                    response = this.getServer().createErrorResponse(request, this.getClientAddress(), e.getCancelledError());
                }
            }
            else if (request instanceof STUNCreatePermissionRequest)
            {
                // Log.
                if (fm.Log.getIsDebugEnabled())
                {
                    fm.Log.debugFormat("Processing TCP create-permission request from {0}.", new String[] { this.getClientAddress().toString() });
                }

                // Check type.
                if (!fm.Global.equals(this.getType(), TURNTcpConnectionType.Control))
                {
                    throw new STUNBadRequestException();
                }

                // Set info.
                e.setCreatePermissionInfo(new CreatePermissionInfo(request));

                // Raise event.
                if (this.getServer().raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Tcp, e))
                {
                    // Process request.
                    fm.Holder<byte[]> longTermKeyHolder = new fm.Holder<byte[]>(longTermKeyBytes);
                    response = this.getServer().processCreatePermissionRequest((STUNCreatePermissionRequest)request, this.getClientAddress(), longTermKeyHolder);
                    longTermKeyBytes = longTermKeyHolder.getValue();

                    // Set info.
                    e.setCreatePermissionInfo(new CreatePermissionInfo(request, response));

                    // Raise event.
                    this.getServer().raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Tcp, e);

                    // Log.
                    if (fm.Log.getIsDebugEnabled())
                    {
                        fm.Log.debugFormat("Processed TCP create-permission request from {0}.", new String[] { this.getClientAddress().toString() });
                    }
                }
                else
                {
                    // Create a cancellation response.
                    response = this.getServer().createErrorResponse(request, this.getClientAddress(), e.getCancelledError());
                }
            }
            else if (request instanceof STUNConnectRequest)
            {
                // Log.
                if (fm.Log.getIsDebugEnabled())
                {
                    fm.Log.debugFormat("Processing TCP connect request from {0}.", new String[] { this.getClientAddress().toString() });
                }

                // Check type.
                if (!fm.Global.equals(this.getType(), TURNTcpConnectionType.Control))
                {
                    throw new STUNBadRequestException();
                }

                // Set info.
                e.setConnectInfo(new ConnectInfo(request));

                // Raise event.
                if (this.getServer().raiseBeforeEvent(EventType.BeforeConnect, ProtocolType.Tcp, e))
                {
                    // Create state.
                    TURNTcpConnectState state = new TURNTcpConnectState();
                    state.setRequest((STUNConnectRequest)request);
                    state.setResponse(null);
                    state.setServerArgs(e);
                    // The callback travels inside the state because the connect result is known
                    // only when onConnectSuccess or onConnectFailure fires.
                    state.setCallback(callback);

                    // Process request.
                    fm.Holder<byte[]> longTermKeyHolder = new fm.Holder<byte[]>(longTermKeyBytes);
                    processConnectRequest(state, longTermKeyHolder);
                    longTermKeyBytes = longTermKeyHolder.getValue();
                    // Returning here skips the signing step and the final callback call;
                    // processConnectRequestCallback delivers the response later, unsigned. If
                    // processConnectRequest throws first, the catch below still answers at once.
                    return;
                }
                else
                {
                    // Create a cancellation response.
                    response = this.getServer().createErrorResponse(request, this.getClientAddress(), e.getCancelledError());
                }
            }
            else if (request instanceof STUNConnectionBindRequest)
            {
                // Log.
                if (fm.Log.getIsDebugEnabled())
                {
                    fm.Log.debugFormat("Processing TCP connection-bind request from {0}.", new String[] { this.getClientAddress().toString() });
                }

                // Check type.
                if (!fm.Global.equals(this.getType(), TURNTcpConnectionType.Unknown))
                {
                    // Connection-bind is accepted only on a fresh connection; the role changes to
                    // client data before the before event is raised, so it stays client data even
                    // when the event cancels.
                    throw new STUNBadRequestException();
                }

                // Update type.
                this.setType(TURNTcpConnectionType.ClientData);

                // Set info.
                e.setConnectionBindInfo(new ConnectionBindInfo(request));

                // Raise event.
                if (this.getServer().raiseBeforeEvent(EventType.BeforeConnectionBind, ProtocolType.Tcp, e))
                {
                    // Process request.
                    fm.Holder<byte[]> longTermKeyHolder = new fm.Holder<byte[]>(longTermKeyBytes);
                    response = this.processConnectionBindRequest((STUNConnectionBindRequest)request, longTermKeyHolder);
                    longTermKeyBytes = longTermKeyHolder.getValue();

                    // Set info.
                    e.setConnectionBindInfo(new ConnectionBindInfo(request, response));

                    // Raise event.
                    this.getServer().raiseAfterEvent(EventType.AfterConnectionBind, ProtocolType.Tcp, e);

                    // Log.
                    if (fm.Log.getIsDebugEnabled())
                    {
                        fm.Log.debugFormat("Processed TCP connection-bind request from {0}.", new String[] { this.getClientAddress().toString() });
                    }
                }
                else
                {
                    // Create a cancellation response.
                    response = this.getServer().createErrorResponse(request, this.getClientAddress(), e.getCancelledError());
                }
            }

            // Sign response.
            if (longTermKeyBytes != null)
            {
                // Signing happens only after a branch has produced a response and authentication
                // has supplied a key.
                response.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKeyBytes));
                response.setFingerprint(new STUNFingerprintAttribute());
            }
        }
        catch (Exception ex)
        {
            // Create exception response.
            if (!fm.Global.equals(request.getMessageType(), STUNMessageType.Indication))
            {
                // Indications never get a reply, so for them the response stays null and
                // processBufferCallback sends nothing.
                response = this.getServer().createExceptionResponse(request, this.getClientAddress(), ex);
            }
        }

        // Call callback.
        callback.invoke(response);
    }

    /**
     * Client data connections forward every received chunk, unparsed, to the relay callback. All
     * other connections collect STUN bytes. For example, a chunk holding one complete message of N
     * bytes plus 5 more bytes loses its first N bytes to the parse. The 5 leftover bytes are then
     * fed back through the recursive call, where parsing yields null and they wait for the next
     * receive.
     */
    private void processBuffer(byte[] buffer) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
    {
        // Check the type.
        if (fm.Global.equals(this.getType(), TURNTcpConnectionType.ClientData))
        {
            // Call the client data callback.
            if (_clientDataCallback != null)
            {
                // Before a control connection attaches its callback through
                // updateWithClientDataCallback, the callback is null and incoming data is dropped.
                _clientDataCallback.invoke(buffer);
            }
        }
        else
        {
            // Add buffer to receive buffer.
            _receiveBuffer.addRange(buffer);

            // Parse request from the receive buffer.
            int length = 0;
            // The parser reports through this holder how many bytes the message used, which is how
            // much is removed from the front of the buffer.
            fm.IntegerHolder lengthHolder = new fm.IntegerHolder(length);
            // One message is taken from the front of the buffer per call, and any bytes after it
            // are processed again. An incomplete message yields null and its bytes stay buffered
            // for the next receive.
            STUNMessage request = STUNMessage.parseBytes(_receiveBuffer.toArray(), lengthHolder);
            length = lengthHolder.getValue();

            // Check if we have a fully formed request.
            if (request != null)
            {
                // Clear the buffer of the consumed packet.
                _receiveBuffer.removeRange(0, length);

                // Process the request.
                final TURNTcpConnection connection = this;
                // The anonymous callback swallows send errors, so a failed reply does not stop the
                // processing of the bytes that follow.
                this.process(request, new SingleAction<STUNMessage>() {
                    @Override
                    public void invoke(STUNMessage response)
                    {
                        try
                        {
                            connection.processBufferCallback(response);
                        }
                        catch (Exception ex)
                        {
                            // pass
                        }
                    }
                });

                // Process any bytes that followed the request.
                byte[] remaining = _receiveBuffer.toArray();
                // The buffer is emptied before the recursive call because processBuffer appends
                // its argument again; skipping this would duplicate the leftover bytes.
                if (remaining.length > 0)
                {
                    _receiveBuffer.removeRange(0, remaining.length);
                    this.processBuffer(remaining);
                }
            }
        }
    }

    /**
     * A null response means either an indication or an unrecognised request, and neither gets a
     * reply.
     */
    private void processBufferCallback(STUNMessage response) throws Exception
    {
        // Check response.
        if (response != null)
        {
            // Send the TCP response.
            this.sendResponse(response);
        }
    }

    /**
     * The connection ID in the request must name a control connection registered with the Server
     * that is still inside its bind window. A missing ID, an unknown ID or an expired timer each
     * produce a bad-request error.
     */
    private STUNMessage processConnectionBindRequest(STUNConnectionBindRequest request, fm.Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNBadRequestException, Exception
    {
        // Validate nonce.
        this.getServer().checkNonce(request, this.getClientAddress(), RelayOperation.Allocate);

        // Authenticate request.
        this.getServer().authenticate(request, this.getClientAddress(), RelayOperation.Allocate, longTermKeyBytes);

        // Get connection ID from request.
        STUNConnectionIdAttribute connectionId = request.getConnectionId();
        // Without a connection ID there is nothing to look up, so the request is rejected before
        // the Server is asked.
        if (connectionId == null)
        {
            throw new STUNBadRequestException();
        }

        // Get connection to update from connection ID.
        TURNTcpConnection connection = null;
        fm.Holder<TURNTcpConnection> connectionHolder = new fm.Holder<TURNTcpConnection>(connection);
        // The lookup depends on the control connection having registered itself through
        // addTcpConnection during its connect request.
        boolean found = this.getServer().tryGetTcpConnection(connectionId.getConnectionId(), connectionHolder);
        connection = connectionHolder.getValue();

        // Make sure we found the connection.
        if (!found)
        {
            throw new STUNBadRequestException();
        }

        // Update connection.
        if (!connection.updateWithClientDataConnection(this))
        {
            // A false result means the control connection's bind timer had already fired or been
            // stopped by an earlier bind.
            throw new STUNBadRequestException();
        }

        // Create response.
        STUNConnectionBindResponse response = new STUNConnectionBindResponse(request.getTransactionId(), true);

        // Return response.
        return response;
    }

    /**
     * Runs the checks in order: nonce, authentication, allocation, peer address, and whether a
     * link already exists. Only after they pass does it record the peer, register a fresh
     * connection ID with the Server and start the asynchronous connect through the allocation. Any
     * exception thrown before the connect starts returns to process, which answers with an error
     * response at once.
     */
    private void processConnectRequest(TURNTcpConnectState state, fm.Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNConnectionAlreadyExistsException, Exception
    {
        // Get request.
        STUNConnectRequest request = state.getRequest();

        // Validate nonce.
        this.getServer().checkNonce(request, this.getClientAddress(), RelayOperation.Allocate);

        // Authenticate request.
        this.getServer().authenticate(request, this.getClientAddress(), RelayOperation.Allocate, longTermKeyBytes);

        // Check allocation.
        if (_allocation == null)
        {
            // A connect is valid only on a connection that made its own TCP allocation earlier.
            throw new STUNAllocationMismatchException();
        }

        // Get peer address from request.
        STUNXorPeerAddressAttribute xorPeerAddress = request.getXorPeerAddress();
        // The peer to connect to comes only from the XOR-PEER-ADDRESS attribute, so a request
        // without it cannot proceed.
        if (xorPeerAddress == null)
        {
            throw new STUNBadRequestException();
        }

        // Get peer address.
        TransportAddress address = new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());

        // Check for existing peer connection.
        if (this.getPeerAddress() != null)
        {
            if (fm.Log.getIsErrorEnabled())
            {
                fm.Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection already exists to {2}.", new String[] { this.getClientAddress().toString(), address.toString(), this.getPeerAddress().toString() });
            }

            // Each control connection keeps at most one peer link, so a second connect fails until
            // the first has been reset by a failure or a bind timeout.
            throw new STUNConnectionAlreadyExistsException();
        }

        // Store peer address.
        this.setPeerAddress(address);

        // Generate a connection ID.
        this.setConnectionId(fm.BitAssistant.toLongFromIntegerNetwork(Crypto.secureRandom(4), 0));
        // The ID is built from four secure random bytes read as a network-order integer, and
        // registration must happen before the connect so that a later connection-bind request can
        // find this connection.
        this.getServer().addTcpConnection(this);

        // Start connect.
        TcpConnectArgs connectArgs = new TcpConnectArgs(this.getPeerAddress().getIPAddress(), this.getPeerAddress().getPort(), state);
        // A peer that does not answer within 30000 ms reaches onConnectFailure with getTimedOut
        // set.
        connectArgs.setTimeout(30000);
        final TURNTcpConnection connection = this;
        connectArgs.setOnSuccess(new SingleAction<TcpConnectSuccessArgs>() {
            @Override
            public void invoke(TcpConnectSuccessArgs e)
            {
                try
                {
                    connection.onConnectSuccess(e);
                }
                catch (Exception ex)
                {
                    // pass
                }
            }
        });
        connectArgs.setOnFailure(new SingleAction<TcpConnectFailureArgs>() {
            @Override
            public void invoke(TcpConnectFailureArgs e)
            {
                try
                {
                    connection.onConnectFailure(e);
                }
                catch (Exception ex)
                {
                    // pass
                }
            }
        });
        // The state object given to TcpConnectArgs comes back through e.getState() in both
        // handlers, which is how they find the request and callback.
        _allocation.connect(connectArgs);
    }

    /**
     * The shared end of both connect outcomes raises the after-connect event with the final
     * response and then invokes the callback that process stored.
     */
    private void processConnectRequestCallback(TURNTcpConnectState state)
    {
        // Set info.
        state.getServerArgs().setConnectInfo(new ConnectInfo(state.getRequest(), state.getResponse()));

        // Raise event.
        this.getServer().raiseAfterEvent(EventType.AfterConnect, ProtocolType.Tcp, state.getServerArgs());

        // Log.
        if (fm.Log.getIsDebugEnabled())
        {
            fm.Log.debugFormat("Processed TCP connect request from {0}.", new String[] { this.getClientAddress().toString() });
        }

        // Call callback.
        state.getCallback().invoke(state.getResponse());
    }

    /**
     * Exactly one of the two sockets is used, with the real socket taking priority, matching how
     * the constructor chose the addresses.
     */
    private void receive()
    {
        try
        {
            // Initialize receive event args.
            if (_tcpReceiveArgs == null)
            {
                // The null constructor argument leaves the buffer choice to the socket; the
                // handlers come from fields set in the constructor.
                TcpReceiveArgs args = new TcpReceiveArgs(null);
                args.setOnSuccess(_receiveSuccessEvent);
                args.setOnFailure(_receiveFailureEvent);
                args.setOnComplete(_receiveCompleteEvent);
                _tcpReceiveArgs = args;
            }

            // Listen on TCP socket.
            if (this.getSocket() != null)
            {
                this.getSocket().receiveAsync(_tcpReceiveArgs);
            }
            else
            {
                this.getVirtualSocket().receiveAsync(_tcpReceiveArgs);
            }
        }
        catch (Exception e)
        {
            // Log.
            if (fm.Log.getIsDebugEnabled())
            {
                fm.Log.debug(fm.StringExtensions.format("Could not receive on server TCP socket. {0}", e.getMessage()));
            }

            // Close socket.
            if (this.getSocket() != null)
            {
                // Closing the socket on any receive error makes getIsClosed true, which stops
                // doReceive from re-arming the loop.
                this.getSocket().close();
            }
            else
            {
                this.getVirtualSocket().close();
            }
        }
    }

    /**
     * Re-arming the receive after each completed one keeps the connection reading; the loop ends
     * once the socket reports closed.
     */
    private void receiveComplete(TcpReceiveCompleteArgs e)
    {
        // Listen again.
        if (!this.getIsClosed())
        {
            this.doReceive();
        }
    }

    /**
     * Runs when no client data connection bound within 30000 ms of a successful peer connect.
     * Clearing the timer field makes any later updateWithClientDataConnection call return false.
     */
    private void receiveConnectionBindTimeout(Object state)
    {
        if (fm.Log.getIsErrorEnabled())
        {
            fm.Log.errorFormat("Peer data connection from {0} to {1} has timed out and is being removed.", new String[] { this.getClientAddress().toString(), this.getPeerAddress().toString() });
        }

        // Reset.
        this.setPeerAddress(null);
        this.setConnectionId(-1);

        // Clear timer.
        _receiveConnectionBindTimer = null;
    }

    private void receiveFailure(TcpReceiveFailureArgs e)
    {
    }

    /**
     * Any processing error is swallowed here so that one malformed or failing message does not
     * break the receive loop.
     */
    private void receiveSuccess(TcpReceiveSuccessArgs e) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
    {
        // Get the buffer.
        try
        {
            byte[] buffer = e.getBuffer();

            // Process buffer.
            this.processBuffer(buffer);
        }
        catch (Exception ex)
        {
            // pass
        }
    }

    /**
     * Installed by updateWithClientDataConnection as the client data connection's callback, so
     * every chunk received on that connection arrives here.
     */
    private void relayBufferToPeer(byte[] buffer) throws Exception
    {
        // Check type.
        if (!fm.Global.equals(this.getType(), TURNTcpConnectionType.Control))
        {
            throw new Exception("Only control connections can relay data to a peer connection.");
        }
    }

    /**
     * Both sockets send the whole encoded STUN message as one buffer.
     */
    private void sendResponse(STUNMessage response) throws Exception
    {
        if (this.getSocket() != null)
        {
            this.getSocket().send(response.getBytes());
        }
        else
        {
            this.getVirtualSocket().send(response.getBytes());
        }
    }

    private void setClientAddress(TransportAddress value)
    {
        _clientAddress = value;
    }

    private void setConnectionId(long value)
    {
        _connectionId = value;
    }

    private void setPeerAddress(TransportAddress value)
    {
        _peerAddress = value;
    }

    private void setServer(Server value)
    {
        _server = value;
    }

    private void setServerAddress(TransportAddress value)
    {
        _serverAddress = value;
    }

    private void setSocket(fm.TcpSocket value)
    {
        _socket = value;
    }

    private void setType(TURNTcpConnectionType value)
    {
        _type = value;
    }

    private void setVirtualSocket(VirtualTcpSocket value)
    {
        _virtualSocket = value;
    }

    /**
     * Only the first call starts the loop; the flag is set inside the lock, but the first receive
     * is issued outside it.
     */
    public void startListening()
    {
        synchronized (_listeningLock)
        {
            if (_listening)
            {
                return;
            }

            _listening = true;
        }

        this.doReceive();
    }

    /**
     * Exactly one of socket and virtualSocket is expected to be non-null. The addresses are read
     * from whichever one is, with the real socket checked first, and a null peer address with ID
     * -1 marks that no peer link exists yet.
     */
    public TURNTcpConnection(Server server, fm.TcpSocket socket, VirtualTcpSocket virtualSocket) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
    {
        // Initialize.
        this.setServer(server);
        this.setSocket(socket);
        this.setVirtualSocket(virtualSocket);
        this.setType(TURNTcpConnectionType.Unknown);
        this.setConnectionId(-1);

        // Set addresses.
        this.setClientAddress((socket != null) ? new TransportAddress(socket.getRemoteIPAddress(), socket.getRemotePort()) : new TransportAddress(virtualSocket.getRemoteIPAddress(), virtualSocket.getRemotePort()));
        // The local end of the accepted socket is passed to the Server as the address the allocate
        // request was received on.
        this.setServerAddress((socket != null) ? new TransportAddress(socket.getLocalIPAddress(), socket.getLocalPort()) : new TransportAddress(virtualSocket.getLocalIPAddress(), virtualSocket.getLocalPort()));
        this.setPeerAddress(null);

        // Initialize.
        final TURNTcpConnection connection = this;
        // The three receive handlers are built once here and wired into _tcpReceiveArgs on the
        // first receive; each swallows exceptions from its handler.
        _receiveSuccessEvent = new SingleAction<TcpReceiveSuccessArgs>() {
            @Override
            public void invoke(TcpReceiveSuccessArgs e)
            {
                try
                {
                    connection.receiveSuccess(e);
                }
                catch (Exception ex)
                {
                    // pass
                }
            }
        };
        _receiveFailureEvent = new SingleAction<TcpReceiveFailureArgs>() {
            @Override
            public void invoke(TcpReceiveFailureArgs e)
            {
                try
                {
                    connection.receiveFailure(e);
                }
                catch (Exception ex)
                {
                    // pass
                }
            }
        };
        _receiveCompleteEvent = new SingleAction<TcpReceiveCompleteArgs>() {
            @Override
            public void invoke(TcpReceiveCompleteArgs e)
            {
                try
                {
                    connection.receiveComplete(e);
                }
                catch (Exception ex)
                {
                    // pass
                }
            }
        };
    }

    /**
     * Called on the client data connection by its control connection after a successful bind,
     * giving it the relay target for every chunk it later receives.
     */
    public void updateWithClientDataCallback(SingleAction<byte[]> clientDataCallback) throws Exception
    {
        // Check type.
        if (!fm.Global.equals(this.getType(), TURNTcpConnectionType.ClientData))
        {
            throw new Exception("Only client data connections can be updated with a client data callback.");
        }

        // Update callback.
        _clientDataCallback = clientDataCallback;
    }

    /**
     * Returns true only when the bind timer still exists and stop() reports success, so a bind
     * after a timeout, or a second bind after the timer has been stopped, is refused. On success
     * the two connections are linked and the client data connection's bytes are routed into
     * relayBufferToPeer on this control connection.
     */
    public boolean updateWithClientDataConnection(TURNTcpConnection clientDataConnection) throws Exception
    {
        boolean result;

        // Check type.
        if (!fm.Global.equals(this.getType(), TURNTcpConnectionType.Control))
        {
            throw new Exception("Only control connections can be updated with a client data connection.");
        }

        // Check timer.
        TimeoutTimer receiveConnectionBindTimer = _receiveConnectionBindTimer;
        // The timer field is copied to a local first because the timeout handler can set the field
        // to null at any moment.
        if (receiveConnectionBindTimer != null && receiveConnectionBindTimer.stop())
        {
            // Update reference.
            _clientDataConnection = clientDataConnection;

            // Update client data callback.
            final TURNTcpConnection connection = this;
            // This call succeeds only because processConnectionBindRequest's caller already set
            // the binding connection's role to client data.
            _clientDataConnection.updateWithClientDataCallback(new SingleAction<byte[]>() {
                @Override
                public void invoke(byte[] buffer)
                {
                    try
                    {
                        connection.relayBufferToPeer(buffer);
                    }
                    catch (Exception ex)
                    {
                        // pass
                    }
                }
            });

            result = true;
        }
        else
        {
            result = false;
        }

        // Return result.
        return result;
    }
}

/*
 * Carries STUN messages and raw data over a single TCP connection, which is either a real
 * TcpSocket or a VirtualTcpSocket, and wraps or unwraps them in TURN send and data indications
 * when a relay is in use. Receiving is a loop: startListening calls doListen, each receive goes
 * through listenReceiveSuccess, and the receive-complete callback calls doListen again until the
 * socket reports closed. Outgoing requests are stored in _pendingTransactions, keyed by their
 * Base64 transaction ID, before they are sent. An incoming STUN message whose ID matches an entry
 * is validated and reported through that request's success or failure callbacks, and the entry is
 * then removed. Messages that match no entry go to the STUN-request callback, and bytes that are
 * not STUN go to the data callback, so those broker-level callbacks must be set before listening
 * starts.
 */
package fm.icelink;

import fm.Action3;
import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSendFailureArgs;
import fm.TcpSendSuccessArgs;
import fm.TcpSocket;

import java.util.HashMap;

/**
 * Whenever both sockets are given, the real socket is used for every receive, send and close, and
 * the virtual socket is used only when the real one is null.
 */
class ICETcpMessageBroker extends ICEMessageBroker
{
    private TcpSocket _socket;
    public TcpSocket getSocket()
    {
        return _socket;
    }
    private void setSocket(TcpSocket value)
    {
        _socket = value;
    }

    private VirtualTcpSocket _virtualSocket;
    public VirtualTcpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }
    private void setVirtualSocket(VirtualTcpSocket value)
    {
        _virtualSocket = value;
    }

    private StreamProtocol _protocol;
    StreamProtocol getProtocol()
    {
        return _protocol;
    }
    private void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    /**
     * True if whichever socket is present reports closed. With both present, either one being
     * closed is enough. The constructor rejects the case where both are null.
     */
    public boolean getIsClosed()
    {
        return (getSocket() != null && getSocket().getIsClosed()) ||
            (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
    }

    /**
     * Invoked without a null check once an asynchronous request send succeeds, so it must be set
     * before sendRequest is used. The request's own success callback is not raised then; it waits
     * for the matching response.
     */
    private SingleAction<ICESendRequestArgs> _onSendRequest;
    SingleAction<ICESendRequestArgs> getOnSendRequest()
    {
        return _onSendRequest;
    }
    void setOnSendRequest(SingleAction<ICESendRequestArgs> value)
    {
        _onSendRequest = value;
    }

    /**
     * Invoked without a null check after an asynchronous response send succeeds, before the
     * response's own success and complete callbacks.
     */
    private SingleAction<ICESendResponseArgs> _onSendResponse;
    SingleAction<ICESendResponseArgs> getOnSendResponse()
    {
        return _onSendResponse;
    }
    void setOnSendResponse(SingleAction<ICESendResponseArgs> value)
    {
        _onSendResponse = value;
    }

    /**
     * Maps the Base64 form of a request's transaction ID to its arguments. A string key is used
     * because Java arrays hash by identity, so two byte arrays with equal contents would not find
     * each other. Every access is made under _transactionsLock, since sends and receives run on
     * different threads.
     */
    private HashMap<String, ICESendRequestArgs> _pendingTransactions;

    /**
     * Receives payloads that did not parse as STUN, with the sender address and whether the bytes
     * came through a relay. It is invoked without a null check.
     */
    private Action3<byte[], TransportAddress, Boolean> _onData;
    Action3<byte[], TransportAddress, Boolean> getOnData()
    {
        return _onData;
    }
    void setOnData(Action3<byte[], TransportAddress, Boolean> value)
    {
        _onData = value;
    }

    /**
     * Receives binding requests that match no pending transaction. It is invoked without a null
     * check.
     */
    private Action3<STUNMessage, TransportAddress, Boolean> _onSTUNRequest;
    Action3<STUNMessage, TransportAddress, Boolean> getOnSTUNRequest()
    {
        return _onSTUNRequest;
    }
    void setOnSTUNRequest(Action3<STUNMessage, TransportAddress, Boolean> value)
    {
        _onSTUNRequest = value;
    }

    private Action3<STUNMessage, TransportAddress, Boolean> _onSTUNResponse;
    Action3<STUNMessage, TransportAddress, Boolean> getOnSTUNResponse()
    {
        return _onSTUNResponse;
    }
    void setOnSTUNResponse(Action3<STUNMessage, TransportAddress, Boolean> value)
    {
        _onSTUNResponse = value;
    }

    private Object _transactionsLock;

    /**
     * Set once by startListening and never cleared, so only the first call starts the receive
     * loop.
     */
    private boolean _listening;

    private Object _listeningLock;

    /**
     * Built on the first listen and reused for every later receive, so the three callbacks are
     * wired only once.
     */
    private TcpReceiveArgs _listenArgs;

    private SingleAction<TcpReceiveSuccessArgs> _listenReceiveSuccessEvent;

    private SingleAction<TcpReceiveFailureArgs> _listenReceiveFailureEvent;

    private SingleAction<TcpReceiveCompleteArgs> _listenReceiveCompleteEvent;

    /**
     * At least one of socket or virtualSocket must be non-null; the error message names only
     * socket. Either one may be null.
     */
    public ICETcpMessageBroker(TcpSocket socket, VirtualTcpSocket virtualSocket, StreamProtocol protocol) throws Exception
    {
        _pendingTransactions = new HashMap<String, ICESendRequestArgs>();
        _transactionsLock = new Object();
        _listening = false;
        _listeningLock = new Object();
        _listenArgs = null;

        // verify args.
        if (socket == null && virtualSocket == null)
        {
            throw new Exception("socket cannot be null.");
        }

        // initialize state.
        setProtocol(protocol);
        setSocket(socket);
        setVirtualSocket(virtualSocket);

        // initialize events.
        final ICETcpMessageBroker broker = this;
        // The three receive callbacks are built once and swallow every exception, so a failing
        // handler never propagates back into the socket's receive machinery.
        _listenReceiveSuccessEvent = new SingleAction<TcpReceiveSuccessArgs>()
        {
            public void invoke(TcpReceiveSuccessArgs e)
            {
                try
                {
                    broker.listenReceiveSuccess(e);
                }
                catch (Exception ex)
                {
                    // silently ignore exceptions.
                }
            }
        };
        _listenReceiveFailureEvent = new SingleAction<TcpReceiveFailureArgs>()
        {
            public void invoke(TcpReceiveFailureArgs e)
            {
                try
                {
                    broker.listenReceiveFailure(e);
                }
                catch (Exception ex)
                {
                    // silently ignore exceptions.
                }
            }
        };
        _listenReceiveCompleteEvent = new SingleAction<TcpReceiveCompleteArgs>()
        {
            public void invoke(TcpReceiveCompleteArgs e)
            {
                try
                {
                    broker.listenReceiveComplete(e);
                }
                catch (Exception ex)
                {
                    // silently ignore exceptions.
                }
            }
        };
    }

    /**
     * Only the first call starts the receive loop; the check-and-set runs under _listeningLock so
     * two concurrent callers cannot both start it. Later calls return at once, even after the
     * socket has closed.
     */
    public void startListening()
    {
        // verify pre-conditions.
        synchronized (_listeningLock)
        {
            if (_listening)
            {
                return;
            }
            else
            {
                _listening = true;
            }
        }

        // listen.
        doListen();
    }

    /**
     * Stops the receive loop: once the socket reports closed, no new receive is posted and
     * listenReceiveComplete has nothing more to restart.
     */
    private void doListen()
    {
        if (!getIsClosed())
        {
            listen();
        }
    }

    /**
     * Posts one asynchronous receive on whichever socket is in use. Any exception is logged and
     * closes that socket, which makes getIsClosed true and so ends the loop at the next doListen.
     */
    private void listen()
    {
        try
        {
            // initialize listen args if not already done.
            if (_listenArgs == null)
            {
                TcpReceiveArgs args = new TcpReceiveArgs(null);
                args.setOnSuccess(_listenReceiveSuccessEvent);
                args.setOnFailure(_listenReceiveFailureEvent);
                args.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = args;
            }

            // start receiving.
            if (getSocket() != null)
            {
                getSocket().receiveAsync(_listenArgs);
            }
            else
            {
                getVirtualSocket().receiveAsync(_listenArgs);
            }
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debug(StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
            }
            if (getSocket() != null)
            {
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
        }
    }

    /**
     * Runs for each received buffer. The sender address is the connection's remote IP and port,
     * unless postProcess unwraps a TURN data indication and replaces it with the peer address
     * carried inside.
     */
    private void listenReceiveSuccess(TcpReceiveSuccessArgs e)
    {
        // process received data.
        byte[] buffer = e.getBuffer();
        TransportAddress address = new TransportAddress(getSocket() != null ? getSocket().getRemoteIPAddress() : getVirtualSocket().getRemoteIPAddress(), getSocket() != null ? getSocket().getRemotePort() : getVirtualSocket().getRemotePort());
        boolean relayed = false;
        byte[] newBuffer;
        TransportAddress newAddress;
        STUNMessage message;
        {
            Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
            BooleanHolder relayedHolder = new BooleanHolder(relayed);
            message = postProcess(buffer, address, bufferHolder, addressHolder, relayedHolder);
            newBuffer = bufferHolder.getValue();
            newAddress = addressHolder.getValue();
            relayed = relayedHolder.getValue();
        }

        // check if this is STUN.
        buffer = newBuffer;
        address = newAddress;
        // A null message means the bytes did not parse as STUN at all, so they go to the data
        // callback unchanged.
        if (message == null)
        {
            // we never got the STUN message, so return any buffer that we do have.
            getOnData().invoke(buffer, address, relayed);
        }
        else
        {
            // first, check if this looks like a response to a pending transaction.
            String key = Convert.toBase64String(message.getTransactionId());
            boolean foundArgs = false;
            ICESendRequestArgs sendRequestArgs = null;
            synchronized (_transactionsLock)
            {
                Holder<ICESendRequestArgs> argsHolder = new Holder<ICESendRequestArgs>(sendRequestArgs);
                foundArgs = HashMapExtensions.tryGetValue(_pendingTransactions, key, argsHolder);
                sendRequestArgs = argsHolder.getValue();
            }

            // if we could not find a matching transaction, then we probably have a new request.
            if (!foundArgs)
            {
                sendRequestArgs = null;
            }
            // With no matching transaction, only binding requests are reported. Any other
            // unmatched STUN message is dropped without an event.
            if (sendRequestArgs == null)
            {
                // if this is a request, then raise event.
                if (message instanceof STUNBindingRequest)
                {
                    getOnSTUNRequest().invoke(message, address, relayed);
                }
            }
            else
            {
                // if this is a response to a request, then raise event.
                if (message instanceof STUNBindingResponse)
                {
                    // The broker-level response callback runs before validation. It fires for any
                    // binding response that matches a pending ID, even one that validateResponse
                    // later rejects.
                    getOnSTUNResponse().invoke(message, address, relayed);
                }

                // raise event(s).
                raiseSendRequestSuccess(sendRequestArgs, message, address, relayed);

                // cleanup.
                raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /**
     * The loop is not restarted here; it continues only through listenReceiveComplete.
     */
    private void listenReceiveFailure(TcpReceiveFailureArgs e)
    {
        // do nothing.
    }

    // parse and process TURN data indications.
    private STUNMessage postProcess(byte[] buffer, TransportAddress address, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress, BooleanHolder relayed)
    {
        STUNMessage message = null;

        // attempt to parse a STUN message.
        try
        {
            message = STUNMessage.parseBytes(buffer);
            // A data indication is unwrapped: its data attribute becomes the buffer, its XOR peer
            // address becomes the sender, and the payload is parsed as a STUN message in turn.
            if (message instanceof STUNDataIndication)
            {
                STUNDataIndication dataIndication = (STUNDataIndication)message;
                STUNDataAttribute dataAttribute = dataIndication.getData();
                STUNXorPeerAddressAttribute peerAddress = dataIndication.getXorPeerAddress();
                newBuffer.setValue(dataAttribute.getData());
                newAddress.setValue(new TransportAddress(peerAddress.getIPAddress(), peerAddress.getPort()));
                relayed.setValue(true);

                // parse the relayed payload.
                message = STUNMessage.parseBytes(newBuffer.getValue());
                // The inner parse may throw. Then message still holds the data indication, and the
                // code below resets the outputs to the original buffer and address with relayed
                // set to false.
                return message;
            }
        }
        catch (Exception e)
        {
            // not a parseable STUN message.
        }

        // not relayed, so give back the buffer as is.
        newBuffer.setValue(buffer);
        newAddress.setValue(address);
        relayed.setValue(false);

        // return message.
        return message;
   }

    // wrap the buffer with a send indication when a relay is used.
    private void preProcess(byte[] buffer, TransportAddress address, TransportAddress relay, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress) throws Exception
    {
        if (relay != null)
        {
            // create a send indication message with the receiver information.
            STUNSendIndication sendIndication = new STUNSendIndication();

            // create attributes
            STUNXorPeerAddressAttribute xorPeerAddress = new STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), sendIndication.getTransactionId());
            STUNDataAttribute data = new STUNDataAttribute(buffer);

            // add attributes
            sendIndication.setXorPeerAddress(xorPeerAddress);
            sendIndication.setData(data);

            // output the send indication bytes and address.
            newBuffer.setValue(sendIndication.getBytes());
            newAddress.setValue(relay);
        }
        else
        {
            // just give back the buffer.
            newBuffer.setValue(buffer);
            newAddress.setValue(address);
        }
    }

    /**
     * Returns true when no before-send handler is set, or when the handler leaves cancel false. A
     * handler that sets cancel makes sendRequest skip the request, with no failure or complete
     * events.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
    {
        boolean result = true;
        if (sendRequestArgs.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs e = new ICESendRequestBeforeSendArgs();
            e.setMessageBroker(this);
            e.setRequest(sendRequestArgs.getRequest());
            e.setAddress(sendRequestArgs.getAddress());
            e.setAttempt(sendRequestArgs.getAttempt());
            e.setTurnRelay(sendRequestArgs.getTurnRelay());
            e.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            e.setCancel(false);
            sendRequestArgs.getOnBeforeSend().invoke(e);
            result = !e.getCancel();
        }
        return result;
    }

    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs e = new ICESendRequestCompleteArgs();
            e.setMessageBroker(this);
            e.setRequest(sendRequestArgs.getRequest());
            e.setAddress(sendRequestArgs.getAddress());
            e.setAttempt(sendRequestArgs.getAttempt());
            e.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            e.setTurnRelay(sendRequestArgs.getTurnRelay());
            e.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            sendRequestArgs.getOnComplete().invoke(e);
        }
    }

    /**
     * The pending entry is removed first, so a response that arrives late for a failed request no
     * longer matches and is treated as unsolicited.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception ex, boolean stopped)
    {
        // cleanup.
        cleanup(sendRequestArgs.getRequest());

        if (sendRequestArgs.getOnFailure() != null)
        {
            ICESendRequestFailureArgs e = new ICESendRequestFailureArgs();
            e.setMessageBroker(this);
            e.setRequest(sendRequestArgs.getRequest());
            e.setAddress(sendRequestArgs.getAddress());
            e.setAttempt(sendRequestArgs.getAttempt());
            e.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            e.setTurnRelay(sendRequestArgs.getTurnRelay());
            e.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            e.setException(ex);
            e.setStopped(stopped);
            sendRequestArgs.getOnFailure().invoke(e);
        }
    }

    /**
     * Validation decides the outcome: a null result removes the entry and raises success with the
     * response, the relay flag and the sender; any exception is passed to raiseSendRequestFailure
     * with stopped set to false.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage message, TransportAddress remoteAddress, boolean relayed)
    {
        Exception failedException = validateResponse(sendRequestArgs, message, remoteAddress);
        if (failedException == null)
        {
            // cleanup.
            cleanup(sendRequestArgs.getRequest());

            if (sendRequestArgs.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs e = new ICESendRequestSuccessArgs();
                e.setMessageBroker(this);
                e.setRequest(sendRequestArgs.getRequest());
                e.setAddress(sendRequestArgs.getAddress());
                e.setAttempt(sendRequestArgs.getAttempt());
                e.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                e.setTurnRelay(sendRequestArgs.getTurnRelay());
                e.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                e.setResponse(message);
                e.setRelayed(relayed);
                e.setRemoteAddress(remoteAddress);
                sendRequestArgs.getOnSuccess().invoke(e);
            }
        }
        else
        {
            raiseSendRequestFailure(sendRequestArgs, failedException, false);
        }
    }

    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs e = new ICESendResponseCompleteArgs();
            e.setResponse(sendResponseArgs.getResponse());
            e.setAddress(sendResponseArgs.getAddress());
            e.setTurnRelay(sendResponseArgs.getTurnRelay());
            e.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnComplete().invoke(e);
        }
    }

    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex)
    {
        if (sendResponseArgs.getOnFailure() != null)
        {
            ICESendResponseFailureArgs e = new ICESendResponseFailureArgs();
            e.setResponse(sendResponseArgs.getResponse());
            e.setAddress(sendResponseArgs.getAddress());
            e.setTurnRelay(sendResponseArgs.getTurnRelay());
            e.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            e.setException(ex);
            sendResponseArgs.getOnFailure().invoke(e);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs e = new ICESendResponseSuccessArgs();
            e.setResponse(sendResponseArgs.getResponse());
            e.setAddress(sendResponseArgs.getAddress());
            e.setTurnRelay(sendResponseArgs.getTurnRelay());
            e.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnSuccess().invoke(e);
        }
    }

    /**
     * Sends raw data and returns the number of bytes written, or -1 if the socket is closed or the
     * send throws. Null buffer or address throws before anything is sent.
     */
    public int sendData(byte[] buffer, TransportAddress address, TransportAddress relay) throws Exception
    {
        // verify args.
        if (buffer == null)
        {
            throw new Exception("buffer cannot be null.");
        }
        if (address == null)
        {
            throw new Exception("address cannot be null.");
        }

        // check if socket is closed.
        int result = 0;
        if (getIsClosed())
        {
            result = -1;
        }
        else
        {
            try
            {
                // prepare buffer if necessary.
                byte[] newBuffer;
                TransportAddress newAddress;
                {
                    Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
                    Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
                    // With a relay, the returned count is the length of the whole send indication,
                    // so it exceeds the caller's buffer length. Only the bytes are sent, because
                    // the connected socket already fixes the destination.
                    preProcess(buffer, address, relay, bufferHolder, addressHolder);
                    newBuffer = bufferHolder.getValue();
                    newAddress = addressHolder.getValue();
                }

                // send.
                if (getSocket() != null)
                {
                    getSocket().send(newBuffer);
                }
                else
                {
                    getVirtualSocket().send(newBuffer);
                }

                // update result.
                result = ArrayExtensions.getLength(newBuffer);
            }
            catch (Exception ex)
            {
                if (Log.getIsDebugEnabled())
                {
                    // A failed send closes the socket, which also makes every later send and
                    // listen stop.
                    Log.debug("Could not send on socket.", ex);
                }
                if (getSocket() != null)
                {
                    getSocket().close();
                }
                else
                {
                    getVirtualSocket().close();
                }
                result = -1;
            }
        }
        return result;
    }

    /**
     * Sends a STUN request asynchronously. Completion comes in one of three ways: a matching
     * response through listenReceiveSuccess, an asynchronous send failure, or a synchronous
     * exception caught below.
     */
    public void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        // verify args.
        if (sendRequestArgs == null)
        {
            throw new Exception("sendRequestArgs cannot be null.");
        }

        // raise before send.
        boolean proceed = raiseSendRequestBeforeSend(sendRequestArgs);
        if (proceed)
        {
            try
            {
                // check if socket is closed.
                if (getIsClosed())
                {
                    Exception socketClosed = new Exception("Socket closed.");
                    raiseSendRequestFailure(sendRequestArgs, new Exception(StringExtensions.format("Could not send request. {0}", socketClosed.getMessage()), socketClosed), false);

                    // raise send request complete event.
                    raiseSendRequestComplete(sendRequestArgs);
                }
                else
                {
                    // save the transaction in order for us to raise the correct events later on.
                    String transactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
                    synchronized (_transactionsLock)
                    {
                        HashMapExtensions.getItem(_pendingTransactions).put(transactionId, sendRequestArgs);
                    }

                    // prepare buffer.
                    byte[] buffer = sendRequestArgs.getRequest().getBytes();
                    TransportAddress address = sendRequestArgs.getAddress();
                    byte[] newBuffer;
                    TransportAddress newAddress;
                    {
                        Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
                        Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
                        // The request's TURN relay, if any, decides whether the STUN bytes are
                        // wrapped in a send indication.
                        preProcess(buffer, address, sendRequestArgs.getTurnRelay(), bufferHolder, addressHolder);
                        newBuffer = bufferHolder.getValue();
                        newAddress = addressHolder.getValue();
                    }

                    // send.
                    if (getSocket() != null)
                    {
                        final ICETcpMessageBroker broker = this;
                        // The request arguments travel as the send state, and sendRequestSuccess
                        // and sendRequestFailure read them back from there.
                        TcpSendArgs args = new TcpSendArgs(newBuffer, sendRequestArgs);
                        args.setOnSuccess(new SingleAction<TcpSendSuccessArgs>()
                        {
                            public void invoke(TcpSendSuccessArgs e)
                            {
                                try
                                {
                                    broker.sendRequestSuccess(e);
                                }
                                catch (Exception ex)
                                {
                                    // silently fail.
                                }
                            }
                        });
                        args.setOnFailure(new SingleAction<TcpSendFailureArgs>()
                        {
                            public void invoke(TcpSendFailureArgs e)
                            {
                                try
                                {
                                    broker.sendRequestFailure(e);
                                }
                                catch (Exception ex)
                                {
                                    // silently fail.
                                }
                            }
                        });
                        getSocket().sendAsync(args);
                    }
                    else
                    {
                        final ICETcpMessageBroker broker = this;
                        TcpSendArgs args = new TcpSendArgs(newBuffer, sendRequestArgs);
                        args.setOnSuccess(new SingleAction<TcpSendSuccessArgs>()
                        {
                            public void invoke(TcpSendSuccessArgs e)
                            {
                                try
                                {
                                    broker.sendRequestSuccess(e);
                                }
                                catch (Exception ex)
                                {
                                    // silently fail.
                                }
                            }
                        });
                        args.setOnFailure(new SingleAction<TcpSendFailureArgs>()
                        {
                            public void invoke(TcpSendFailureArgs e)
                            {
                                try
                                {
                                    broker.sendRequestFailure(e);
                                }
                                catch (Exception ex)
                                {
                                    // silently fail.
                                }
                            }
                        });
                        getVirtualSocket().sendAsync(args);
                    }
                }
            }
            catch (Exception ex)
            {
                // raise failure.
                raiseSendRequestFailure(sendRequestArgs, new Exception(StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);

                // raise send request complete event.
                raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /**
     * A successful send only notifies the broker-level callback. The request stays pending until a
     * response or a failure resolves it.
     */
    private void sendRequestSuccess(TcpSendSuccessArgs e)
    {
        // get request args for the request which was just sent.
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();

        // run finalize/cleanup operations.
        getOnSendRequest().invoke(sendRequestArgs);
    }
   
    /**
     * If the socket is closed by now, that state replaces the socket's own exception as the inner
     * cause. The failure path removes the pending entry, and complete follows.
     */
    private void sendRequestFailure(TcpSendFailureArgs e)
    {
        // get request args for the request which should have just sent.
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();

        // raise failure.
        Exception ex = e.getException();
        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }
        raiseSendRequestFailure(sendRequestArgs, new Exception(StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);

        // raise send request complete event.
        raiseSendRequestComplete(sendRequestArgs);
    }

    /**
     * Works like sendRequest but stores no transaction and has no before-send hook, since
     * responses expect no reply. Each outcome ends with the complete callback.
     */
    public void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
    {
        // verify args.
        if (sendResponseArgs == null)
        {
            throw new Exception("sendResponseArgs cannot be null.");
        }

        try
        {
            // check if socket is closed.
            if (getIsClosed())
            {
                // A closed socket is reported as a failure and then complete; nothing is sent.
                Exception socketClosed = new Exception("Socket closed.");
                raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not send response. {0}", socketClosed.getMessage()), socketClosed));

                // raise events.
                raiseSendResponseComplete(sendResponseArgs);
            }
            else
            {
                // prepare buffer.
                byte[] buffer = sendResponseArgs.getResponse().getBytes();
                TransportAddress address = sendResponseArgs.getAddress();
                byte[] newBuffer;
                TransportAddress newAddress;
                {
                    Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
                    Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
                    preProcess(buffer, address, sendResponseArgs.getTurnRelay(), bufferHolder, addressHolder);
                    newBuffer = bufferHolder.getValue();
                    newAddress = addressHolder.getValue();
                }

                // send.
                if (getSocket() != null)
                {
                    final ICETcpMessageBroker broker = this;
                    // The response arguments travel as the send state, so the callbacks can find
                    // the response they belong to.
                    TcpSendArgs args = new TcpSendArgs(newBuffer, sendResponseArgs);
                    args.setOnSuccess(new SingleAction<TcpSendSuccessArgs>()
                    {
                        public void invoke(TcpSendSuccessArgs e)
                        {
                            try
                            {
                                broker.sendResponseSuccess(e);
                            }
                            catch (Exception ex)
                            {
                                // silently ignore.
                            }
                        }
                    });
                    args.setOnFailure(new SingleAction<TcpSendFailureArgs>()
                    {
                        public void invoke(TcpSendFailureArgs e)
                        {
                            try
                            {
                                broker.sendResponseFailure(e);
                            }
                            catch (Exception ex)
                            {
                                // silently ignore.
                            }
                        }
                    });
                    getSocket().sendAsync(args);
                }
                else
                {
                    final ICETcpMessageBroker broker = this;
                    TcpSendArgs args = new TcpSendArgs(newBuffer, sendResponseArgs);
                    args.setOnSuccess(new SingleAction<TcpSendSuccessArgs>()
                    {
                        public void invoke(TcpSendSuccessArgs e)
                        {
                            try
                            {
                                broker.sendResponseSuccess(e);
                            }
                            catch (Exception ex)
                            {
                                // silently ignore.
                            }
                        }
                    });
                    args.setOnFailure(new SingleAction<TcpSendFailureArgs>()
                    {
                        public void invoke(TcpSendFailureArgs e)
                        {
                            try
                            {
                                broker.sendResponseFailure(e);
                            }
                            catch (Exception ex)
                            {
                                // silently ignore.
                            }
                        }
                    });
                    getVirtualSocket().sendAsync(args);
                }
            }
        }
        catch (Exception ex)
        {
            // raise failure.
            raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));

            // raise events.
            raiseSendResponseComplete(sendResponseArgs);
        }
    }

    /**
     * On a successful send the broker-level callback runs first, then the response's own success,
     * then complete.
     */
    private void sendResponseSuccess(TcpSendSuccessArgs e)
    {
        // get response args for the response which was just sent.
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();

        // raise events.
        getOnSendResponse().invoke(sendResponseArgs);
        raiseSendResponseSuccess(sendResponseArgs);
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * A closed socket replaces the reported exception as the inner cause, as in
     * sendRequestFailure.
     */
    private void sendResponseFailure(TcpSendFailureArgs e)
    {
        // get response args for the response which should have just sent.
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();

        // raise failure.
        Exception ex = e.getException();
        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }
        raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not end sending response. {0}", ex.getMessage()), ex));
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * Removes the pending entry for this request's transaction ID if one is present. Calling it
     * when no entry exists does nothing, so success and failure paths can both call it safely.
     */
    private void cleanup(STUNMessage request)
    {
        String transactionId = Convert.toBase64String(request.getTransactionId());
        synchronized (_transactionsLock)
        {
            if (_pendingTransactions.containsKey(transactionId))
            {
                HashMapExtensions.remove(_pendingTransactions, transactionId);
            }
        }
    }

    /**
     * Each finished receive posts the next one through doListen, which keeps the loop going until
     * the socket reports closed.
     */
    private void listenReceiveComplete(TcpReceiveCompleteArgs e)
    {
        // restart receive.
        doListen();
    }

    /**
     * Returns null when the response is acceptable, otherwise the exception describing why it is
     * not. Checks run in this order: binding requests need a binding response, transaction IDs
     * must match, and error responses are turned into exceptions.
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        Exception result = null;

        // if this was a binding request, then check for binding response.
        if (sendRequestArgs.getRequest() instanceof STUNBindingRequest && !(response instanceof STUNBindingResponse))
        {
            result = new STUNInvalidResponseTypeException("Response type is invalid.");
        }
        else
        {
            // make sure request and response transaction IDs match.
            for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
            {
                if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
                {
                    return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
                }
            }

            // handle error response.
            if (Global.equals(response.getMessageType(), STUNMessageType.ErrorResponse))
            {
                STUNErrorCodeAttribute errorCode = response.getErrorCode();
                if (errorCode == null)
                {
                    result = new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
                }
                else
                {
                    // check if there is a known exception for this error code.
                    result = STUNException.createException(errorCode.getCode(), response);
                    if (result == null)
                    {
                        // no known exception for this error code, use generic.
                        result = new STUNUnknownErrorCodeException(StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(Integer.valueOf(errorCode.getCode()))), errorCode.getCode());
                    }
                }
            }
        }

        // return result.
        return result;
    }
}

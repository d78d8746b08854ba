package fm.icelink;

import fm.Action4;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedCondition;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeSpan;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class ICEUdpMessageBroker extends ICEMessageBroker
{
    private static volatile boolean __active;
    private static Date _baseTime;
    private static int _retransmissionTimeout;
    private static ManagedCondition __threadLock;
    private static ArrayList<ICEUdpMessageBroker> __brokers;
    private Action4<byte[], TransportAddress, Boolean, Integer> _onData;
    private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onSTUNRequest;
    private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onSTUNResponse;
    private SingleAction<ICESendRequestArgs> _onSendRequest;
    private SingleAction<ICESendResponseArgs> _onSendResponse;
    private StreamProtocol _protocol;
    private fm.UdpSocket _socket;
    private VirtualUdpSocket _virtualSocket;
    private HashMap<String, ICESendRequestArgs> _activeTransactions = new HashMap<String, ICESendRequestArgs>();
    private Object _activeTransactionsLock = new Object();
    private ArrayList<ICESendRequestArgs> __pendingArgs = new ArrayList<ICESendRequestArgs>();
    private ArrayList<ICESendRequestArgs> __timedOutArgs = new ArrayList<ICESendRequestArgs>();
    private boolean _listening = false;
    private Object _listeningLock = new Object();
    private fm.UdpReceiveArgs _listenArgs = null;
    private fm.SingleAction<fm.UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;
    private fm.SingleAction<fm.UdpReceiveFailureArgs> _listenReceiveFailureEvent;
    private fm.SingleAction<fm.UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;

    static
    {
        ICEUdpMessageBroker._baseTime = new java.util.Date();
        // Base retransmission interval in milliseconds. Each attempt doubles it; see
        // doStunRequestTransaction.
        ICEUdpMessageBroker._retransmissionTimeout = 100;
        ICEUdpMessageBroker.__threadLock = new ManagedCondition();
        ICEUdpMessageBroker.__brokers = new ArrayList<ICEUdpMessageBroker>();
        // This assignment replaces the one above, so timestamps count milliseconds from the start
        // of 1970 as built by createDate.
        ICEUdpMessageBroker._baseTime = DateExtensions.createDate(1970, 1, 1, 0, 0, 0);
    }

    /***********************************
     * Begin listening for data.
     */
    private void doListen()
    {
        // Repeat listening until it fails, meaning the socket is closed.
        while (!getIsClosed())
        {
            // The loop exits when a receive goes asynchronous or fails. It also ends once the
            // socket closes, because listen() closes it on any receive exception.
            if (!listen()) break;
        }

        // Once the socket is closed, pending transactions are dropped from the map without raising
        // failure or completion callbacks.
        if (getIsClosed())
        {
            // Clear all referenced objects.
            synchronized (_activeTransactionsLock)
            {
                _activeTransactions.clear();
            }
        }
    }

    /***********************************
     * Attempt to do a batch of STUN request transactions.
     * @param long now
     * @param long nextWakeupTime
     * @return long
     */
    private long doStunRequestTransaction(long now, long nextWakeupTime) throws Exception
    {
        // Local lists so we don't block the collection we're enumerating.
        __pendingArgs = new ArrayList<ICESendRequestArgs>();
        __timedOutArgs = new ArrayList<ICESendRequestArgs>();

        // Clear these out in case there's something left over from our last run through.
        __pendingArgs.clear();
        __timedOutArgs.clear();
    
        // Collect all pending args.
        synchronized (_activeTransactionsLock)
        {
            // Get a list of the keys, so our enumeration won't blow up.
            ArrayList<String> keys = new ArrayList<String>();
            for (String keyIterator : HashMapExtensions.getKeys(_activeTransactions))
            {
                keys.add(keyIterator);
            }
    
            // See which ones are pending and which ones have timed out.
            for (int i = 0; i < ArrayListExtensions.getCount(keys); i++)
            {
                String key = ArrayListExtensions.getItem(keys).get(i);
                ICESendRequestArgs item = HashMapExtensions.getItem(_activeTransactions).get(key);
    
                // If we've gone past the max number of attempts.
                if (item.getAttempt() > item.getMaxAttempts() && item.getMaxAttempts() > 0)
                {
                    HashMapExtensions.remove(_activeTransactions, key);
                    __timedOutArgs.add(item);
                }
                else
                {
                    // Is the transaction set to be sent now?
                    if (item.getEarliestTimeToSend() <= now)
                    {
                        // Add this to our list of pending items.
                        __pendingArgs.add(item);
                        item.setAttempt(item.getAttempt() + 1);
    
                        // Calculate our backoff time.
                        int exponent = MathAssistant.min(item.getAttempt(), 16);
                        // Attempt was already incremented above, so the first send waits 100 * 2^1
                        // = 200 ms before the next one, then 400 ms, 800 ms and so on. The
                        // exponent is capped at 16, so the longest gap is 100 * 65536 = 6,553,600
                        // ms, which still fits in an int.
                        int backoffTime = ICEUdpMessageBroker._retransmissionTimeout * (int)MathAssistant.pow(2, exponent);
                        item.setEarliestTimeToSend(backoffTime + now);

                        // Only update the next soonest if it is logically sooner.
                        if (nextWakeupTime == -1 || item.getEarliestTimeToSend() < nextWakeupTime)
                        {
                            nextWakeupTime = item.getEarliestTimeToSend();
                        }
                    }
                    // This transaction is waiting to be sent
                    else
                    {
                        // Calculate the soonest time to notify the listener of an
                        // imminent retransmission" event.
    
                        // Only update the next soonest if it is logically sooner.
                        if (nextWakeupTime == -1 || item.getEarliestTimeToSend() < nextWakeupTime)
                        {
                            nextWakeupTime = item.getEarliestTimeToSend();
                        }
                    }
                }
            }
        }
    
        // Send out timeout exceptions for any failed send info.
        for (ICESendRequestArgs args : __timedOutArgs)
        {
            // Execute the callback.
            raiseSendRequestFailure(args, new Exception("Request timed out."));
    
            // Execute the completion callback.
            raiseSendRequestComplete(args);
        }
    
        // Firstly, dispatch all datagrams pending retransmission
        // and notify the controller that we've sent them.
        for (ICESendRequestArgs args : __pendingArgs)
        {
            // Send request
            Holder<Exception> exceptionHolder = new Holder<Exception>(null);
            boolean sendSuccess = tryDispatchStunRequest(args, exceptionHolder);
            Exception sendException = exceptionHolder.getValue();

            // Was the attempt to access the socket successful?
            if (!sendSuccess)
            {
                String key = Convert.toBase64String(args.getRequest().getTransactionId());

                // Check if the transaction still exists
                boolean transactionExists;
                synchronized (_activeTransactionsLock)
                {
                    // Remove returns whether the key was still present. A response, a timeout or
                    // the asynchronous sendRequestFailure may already have removed it, and this
                    // check keeps failure and completion from being raised twice for one
                    // transaction.
                    transactionExists = HashMapExtensions.remove(_activeTransactions, key);
                }

                if (transactionExists)
                {
                    raiseSendRequestFailure(args, sendException);
                    raiseSendRequestComplete(args);
                }
            }
        }

        return nextWakeupTime;
    }

    /***********************************
     * Get the time in milliseconds from some preordained base.
     * @return long
     */
    private static long getCurrentTimestampInMilliSeconds()
    {
        // The difference is taken in ticks, and only then converted to milliseconds, so the result
        // is a plain offset from the base time.
        TimeSpan span = new TimeSpan(DateExtensions.getTicks(DateExtensions.getUtcNow()) - DateExtensions.getTicks(ICEUdpMessageBroker._baseTime));
        return (long)span.getTotalMilliseconds();
    }

    /***********************************
     * A value indicating whether the message broker is closed.
     */
    public boolean getIsClosed()
    {
        // The broker counts as closed when the socket in use reports closed. The constructor
        // ensures at least one socket is set. The real socket takes priority everywhere it is
        // non-null.
        return (getSocket() != null) ? getSocket().getIsClosed() : getVirtualSocket().getIsClosed();
    }

    Action4<byte[], TransportAddress, Boolean, Integer> getOnData() {
        return _onData; }

    SingleAction<ICESendRequestArgs> getOnSendRequest() {
        return _onSendRequest; }

    SingleAction<ICESendResponseArgs> getOnSendResponse() {
        return _onSendResponse; }

    Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnSTUNRequest() {
        return _onSTUNRequest; }

    Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnSTUNResponse() {
        return _onSTUNResponse; }

    StreamProtocol getProtocol() {
        return _protocol; }

    /***********************************
     * The main UDP socket.
     */
    public UdpSocket getSocket() {
        return _socket; }

    /***********************************
     * The virtual UDP socket.
     */
    public VirtualUdpSocket getVirtualSocket() {
        return _virtualSocket;
    }

    /***********************************
     * Initializes a new instance of the ICEUdpMessageBroker class.
     * @param UdpSocket socket
     * @param VirtualUdpSocket virtualSocket
     * @param StreamProtocol protocol
     */
    public ICEUdpMessageBroker(UdpSocket socket, VirtualUdpSocket virtualSocket, StreamProtocol protocol) throws Exception
    {
    	// Call base.
    	super();

        // Ensure a valid socket was passed.
        if (socket == null && virtualSocket == null) { throw new Exception("socket cannot be null."); }

        // Set info.
        setProtocol(protocol);
        setSocket(socket);
        setVirtualSocket(virtualSocket);

        // Wire up the socket.
    	final ICEUdpMessageBroker broker = this;
        // Exceptions thrown by the handlers are swallowed so they never reach the socket layer.
        _listenReceiveSuccessEvent = new fm.SingleAction<fm.UdpReceiveSuccessArgs>() {
            public void invoke(fm.UdpReceiveSuccessArgs e) {
                try { broker.listenReceiveSuccess(e); }
                catch (Exception ex) {}
        }};
        _listenReceiveFailureEvent = new fm.SingleAction<fm.UdpReceiveFailureArgs>() {
            public void invoke(fm.UdpReceiveFailureArgs e) {
                try { broker.listenReceiveFailure(e); }
                catch (Exception ex) {}
        }};
        _listenReceiveCompleteEvent = new fm.SingleAction<fm.UdpReceiveCompleteArgs>() {
            public void invoke(fm.UdpReceiveCompleteArgs e) {
                try { broker.listenReceiveComplete(e); }
                catch (Exception ex) {}
        }};
    }

    /***********************************
     * Listen for incoming UDP data on the provided UDP socket.
     */
    private boolean listen()
    {
        // Try to receive data and handle any errors related to
        // receiving data.
        boolean listenContinue = false;

        try
        {
            // Create the listen args if necessary.
            if (_listenArgs == null)
            {
                _listenArgs = new UdpReceiveArgs(null);
                _listenArgs.setOnSuccess(_listenReceiveSuccessEvent);
                _listenArgs.setOnFailure(_listenReceiveFailureEvent);
                _listenArgs.setOnComplete(_listenReceiveCompleteEvent);
            }
            
            // Attempt to receive synchronously.
            UdpReceiveSuccessArgs success = null;
            UdpReceiveFailureArgs failure = null;
            UdpReceiveCompleteArgs ra = null;
            if (getSocket() != null)
            {
                Holder<UdpReceiveSuccessArgs> successHolder = new Holder<UdpReceiveSuccessArgs>(success);
                Holder<UdpReceiveFailureArgs> failureHolder = new Holder<UdpReceiveFailureArgs>(failure);
                Holder<UdpReceiveCompleteArgs> completeHolder = new Holder<UdpReceiveCompleteArgs>(ra);
                // A true return means the receive finished synchronously. Only success or failure
                // is invoked here, not completion, because completion calls doListen and would
                // recurse. The while loop in doListen takes the next receive instead. A false
                // return means the completion callback will restart doListen later.
                if (getSocket().receiveAsync(_listenArgs, successHolder, failureHolder, completeHolder))
                {
                    success = successHolder.getValue();
                    failure = failureHolder.getValue();
                    ra = completeHolder.getValue();
                    // The receive completed synchronously, so handle the result here.
                    if (success != null)
                    {
                        _listenReceiveSuccessEvent.invoke(success);
                    }
                    else
                    {
                        _listenReceiveFailureEvent.invoke(failure);
                    }
            
                    listenContinue = true;
                }
            }
            else // Otherwise, use the virtual socket.
            {
                // The virtual socket never completes synchronously here, so listenContinue stays
                // false. Each further receive is started from listenReceiveComplete.
                getVirtualSocket().receiveAsync(_listenArgs);
            }
        }
        catch (Exception receiveException)
        {
            if (Log.getIsDebugEnabled()) { Log.debug(StringExtensions.format("Could not receive on socket. {0}", receiveException.getMessage())); }
            
            // The socket is dead. We're leaving.
            if (getSocket() != null)
            {
                // Closing makes getIsClosed true, which ends the doListen loop and makes later
                // sends fail fast.
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
        }

        return listenContinue;
    }

    /***********************************
     * Handles when the receive operation has completed when "listening".
     * @param UdpReceiveCompleteArgs e
     */
    private void listenReceiveComplete(UdpReceiveCompleteArgs e)
    {
        doListen();
    }

    /***********************************
     * Handles an unsuccessful receive operation when "listening".
     * @param UdpReceiveFailureArgs e
     */
    private void listenReceiveFailure(UdpReceiveFailureArgs e)
    {
    }

    /***********************************
     * Handles a successful receive operation when "listening".
     * @param UdpReceiveSuccessArgs e
     */
    private void listenReceiveSuccess(UdpReceiveSuccessArgs e)
    {
        // Post-process the datagram to see if it should be unwrapped.
        STUNMessage message = null;
        byte[] buffer = e.getBuffer();
        TransportAddress remoteAddress = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());
        boolean relayed = false;

        Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
        Holder<TransportAddress> remoteAddressHolder = new Holder<TransportAddress>(remoteAddress);
        BooleanHolder relayedHolder = new BooleanHolder(relayed);
        message = postProcess(buffer, remoteAddress, bufferHolder, remoteAddressHolder, relayedHolder);
        buffer = bufferHolder.getValue();
        remoteAddress = remoteAddressHolder.getValue();
        relayed = relayedHolder.getValue();

        // See if this datagram is part of a pending transaction.
        if (message == null)
        {
            // Nope, just a regular old datagram.
            // Let the listener know about this.
            getOnData().invoke(buffer, remoteAddress, relayed, e.getDiscardedPacketCount());
        }
        else
        {
            String transactionIdString = Convert.toBase64String(message.getTransactionId());
            ICESendRequestArgs sendRequestArgs = null;

            // See if this is a pending send request.
            synchronized (_activeTransactionsLock)
            {
                Holder<ICESendRequestArgs> argsHolder = new Holder<ICESendRequestArgs>(sendRequestArgs);
                // The entry is looked up and removed in one locked step, so a duplicate response
                // or a retransmission timeout cannot also finish this transaction.
                boolean sendRequestArgsResult = HashMapExtensions.tryGetValue(_activeTransactions, transactionIdString, argsHolder);
                sendRequestArgs = argsHolder.getValue();
                if (!sendRequestArgsResult)
                {
                    sendRequestArgs = null;
                }
                else
                {
                    // Get rid of the transaction data.
                    HashMapExtensions.remove(_activeTransactions, transactionIdString);
                }
            }

            // Is this a response to an outgoing request?
            if (sendRequestArgs == null)
            {
                // Nope. Is the message an ICE/STUN binding request?
                if (message instanceof STUNBindingRequest)
                {
                    // Yep. Let the listener know about this STUN request.
                    getOnSTUNRequest().invoke(message, remoteAddress, relayed, e.getDiscardedPacketCount());
                }
            }
            else
            {
                // Yep, this is part of an existing transaction.
                // If it's an ICE/STUN response, notify the listener.
                if (message instanceof STUNBindingResponse)
                {
                    getOnSTUNResponse().invoke(message, remoteAddress, relayed, e.getDiscardedPacketCount());
                }

                // Let the caller know the transaction was successful.
                raiseSendRequestSuccess(sendRequestArgs, message, remoteAddress, relayed, e.getDiscardedPacketCount());
                raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /***********************************
     * Post process the datagram.
     * @param byte[] buffer
     * @param TransportAddress address
     * @param Holder<byte[]> newBuffer
     * @param Holder<TransportAddress> newAddress
     * @param BooleanHolder relayed
     * @return STUNMessage
     */
    private STUNMessage postProcess(byte[] buffer, TransportAddress address, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress, BooleanHolder relayed)
    {
        STUNMessage msg = null;
        
        try
        {
            msg = STUNMessage.parseBytes(buffer);

            // Check if the message is a Data Indication message.
            if (msg instanceof STUNDataIndication)
            {
                STUNDataAttribute dataAttribute = msg.getData();
                STUNXorPeerAddressAttribute peerAddressAttribute = msg.getXorPeerAddress();
        
                // Data Indication messages encapsulate a buffer and a peer address
                // from the TURN server. Unwrap these and update the buffer
                // and address.
                newBuffer.setValue(dataAttribute.getData());
                newAddress.setValue(new TransportAddress(peerAddressAttribute.getIPAddress(), peerAddressAttribute.getPort()));
                relayed.setValue(true);

                // Parse the message.
                msg = STUNMessage.parseBytes(newBuffer.getValue());
            }
            else
            {
                newBuffer.setValue(buffer);
                newAddress.setValue(address);
                relayed.setValue(false);
            }
        }
        catch (Exception e)
        {
            // Any parse exception leaves the out-values describing the datagram exactly as
            // received.
            newBuffer.setValue(buffer); // unwrapped buffer is same as original buffer
            newAddress.setValue(address); // unwrapped address is same as original address
            relayed.setValue(false); // not from relay
        }

        return msg;
    }
    
    /***********************************
     * Pre-process the datagram.
     * @param byte[] buffer
     * @param TransportAddress address
     * @param TransportAddress relay
     * @param Holder<byte[]> newBuffer
     * @param Holder<TransportAddress> newAddress
     */
    private void preProcess(byte[] buffer, TransportAddress address, TransportAddress relay, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress) throws Exception
    {
        if (relay != null)
        {
            STUNSendIndication sendIndication = new STUNSendIndication();
            // The XOR peer address is encoded against the Send Indication's own transaction ID, so
            // it must be built from this same indication.
            sendIndication.setXorPeerAddress(new STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), sendIndication.getTransactionId()));
            sendIndication.setData(new STUNDataAttribute(buffer));
            newBuffer.setValue(sendIndication.getBytes());
            // With a relay, the wrapped datagram goes to the TURN server and not to the peer.
            newAddress.setValue(relay);
        }
        else
        {
            newBuffer.setValue(buffer);
            newAddress.setValue(address);
        }
    }

    /***********************************
     * Raises the ICESendRequestBeforeSend event.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
    {
        boolean doSend = true;

        if (sendRequestArgs.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs args = new ICESendRequestBeforeSendArgs();
            args.setMessageBroker(this);
            args.setRequest(sendRequestArgs.getRequest());
            args.setAddress(sendRequestArgs.getAddress());
            args.setAttempt(sendRequestArgs.getAttempt());
            args.setTurnRelay(sendRequestArgs.getTurnRelay());
            args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            args.setCancel(false);

            sendRequestArgs.getOnBeforeSend().invoke(args);

            if (args.getCancel())
            {
                doSend = false;
            }
        }
        
        return doSend;
    }
    
    /***********************************
     * Raises the ICESendRequestComplete event.
     */
    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs args = new ICESendRequestCompleteArgs();
            args.setMessageBroker(this);
            args.setRequest(sendRequestArgs.getRequest());
            args.setAddress(sendRequestArgs.getAddress());
            args.setAttempt(sendRequestArgs.getAttempt());
            args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            args.setTurnRelay(sendRequestArgs.getTurnRelay());
            args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            sendRequestArgs.getOnComplete().invoke(args);
        }
    }
    
    /***********************************
     * Raises the ICESendRequestFailure event.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception ex)
    {
        if (sendRequestArgs.getOnFailure() != null)
        {
            ICESendRequestFailureArgs args = new ICESendRequestFailureArgs();
            args.setMessageBroker(this);
            args.setRequest(sendRequestArgs.getRequest());
            args.setAddress(sendRequestArgs.getAddress());
            args.setAttempt(sendRequestArgs.getAttempt());
            args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            args.setTurnRelay(sendRequestArgs.getTurnRelay());
            args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            args.setException(ex);
            // Stopped is always false here; retries are controlled by maxAttempts and not by this
            // flag.
            args.setStopped(false);

            sendRequestArgs.getOnFailure().invoke(args);
        }
    }

    /***********************************
     * Raises the ICESendRequestSuccess event.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
    {
        // Validate that the response matches the request.
        Exception responseEx = validateResponse(sendRequestArgs, response, remoteAddress);
            
        if (responseEx == null)
        {
            if (sendRequestArgs.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs args = new ICESendRequestSuccessArgs();
                args.setMessageBroker(this);
                args.setRequest(sendRequestArgs.getRequest());
                args.setAddress(sendRequestArgs.getAddress());
                args.setAttempt(sendRequestArgs.getAttempt());
                args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                args.setTurnRelay(sendRequestArgs.getTurnRelay());
                args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                args.setResponse(response);
                args.setRemoteAddress(remoteAddress);
                args.setRelayed(relayed);
                args.setDiscardedPacketCount(discardedPacketCount);
                sendRequestArgs.getOnSuccess().invoke(args);
            }
        }
        else
        {
            raiseSendRequestFailure(sendRequestArgs, responseEx);
        }
    }
    
    /***********************************
     * Raises the ICESendResponseComplete event.
     */
    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs args = new ICESendResponseCompleteArgs();
            args.setResponse(sendResponseArgs.getResponse());
            args.setAddress(sendResponseArgs.getAddress());
            args.setTurnRelay(sendResponseArgs.getTurnRelay());
            args.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnComplete().invoke(args);
        }
    }
    
    /***********************************
     * Raises the ICESendResponseFailure event.
     */
    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex)
    {
        if (sendResponseArgs.getOnFailure() != null)
        {
            ICESendResponseFailureArgs args = new ICESendResponseFailureArgs();
            args.setResponse(sendResponseArgs.getResponse());
            args.setAddress(sendResponseArgs.getAddress());
            args.setTurnRelay(sendResponseArgs.getTurnRelay());
            args.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            args.setException(ex);
            sendResponseArgs.getOnFailure().invoke(args);
        }
    }
    
    /***********************************
     * Raises the ICESendResponseSuccess event.
     */
    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs args = new ICESendResponseSuccessArgs();
            args.setResponse(sendResponseArgs.getResponse());
            args.setAddress(sendResponseArgs.getAddress());
            args.setTurnRelay(sendResponseArgs.getTurnRelay());
            args.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnSuccess().invoke(args);
        }
    }

    /***********************************
     * Send raw data to a recipient with an optional TURN address to contact
     * the recipient via a relay.
     * @param byte[] buffer
     * @param TransportAddress address
     * @param TransportAddress relay
     */
    public int sendData(byte[] buffer, TransportAddress address, TransportAddress relay) throws Exception
    {
        // Validate the parameters.
        if (buffer == null) { throw new Exception("buffer cannot be null."); }
        if (address == null) { throw new Exception("address cannot be null."); }
        
        // See if the socket has died.
        int sendResult = -1;
        // The result is -1 when the broker is already closed or when the send throws. Otherwise it
        // is whatever the socket's send returns.
        if (getIsClosed() == false)
        {
            try
            {
                // Pre-process the datagram to see if it should be wrapped.
                byte[] sendBuffer = null;
                TransportAddress sendAddress = null;
                Holder<byte[]> sendBufferHolder = new Holder<byte[]>(sendBuffer);
                Holder<TransportAddress> sendAddressHolder = new Holder<TransportAddress>(sendAddress);
                preProcess(buffer, address, relay, sendBufferHolder, sendAddressHolder);
                sendBuffer = sendBufferHolder.getValue();
                sendAddress = sendAddressHolder.getValue();
        
                // Send the data.
                if (getSocket() != null)
                {
                    sendResult = getSocket().send(sendBuffer, sendAddress.getIPAddress(), sendAddress.getPort());
                }
                else
                {
                    sendResult = getVirtualSocket().send(sendBuffer, sendAddress.getIPAddress(), sendAddress.getPort());
                }
            }
            catch (Exception sendException)
            {
                if (Log.getIsDebugEnabled()) { Log.debug("Could not send on socket.", sendException); }

                // The socket is closed. This is bad.
                if (getSocket() != null)
                {
                    // A send exception closes the socket, so every later send on this broker
                    // returns -1 at once.
                    getSocket().close();
                }
                else
                {
                    getVirtualSocket().close();
                }
            }
        }

        return sendResult;
    }

    /***********************************
     * Send a request.
     */
    public void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        if (sendRequestArgs == null) { throw new Exception("sendRequestArgs cannot be null."); }

        // The active flag is static, so this is false whenever no broker at all is started, not
        // just this one. The request fails and completes at once without entering the map.
        if (!ICEUdpMessageBroker.__active)
        {
            // Request broker has stopped.
            raiseSendRequestFailure(sendRequestArgs, new Exception("Message broker has stopped."));
            raiseSendRequestComplete(sendRequestArgs);
        }
        else if (getSocket() != null && !Global.equals(getSocket().getIPv6(), Global.equals(LocalNetwork.getAddressType(sendRequestArgs.getAddress().getIPAddress()), AddressType.IPv6)))
        {
            // Address type mismatch. Cannot send IPv4 address from IPv6 socket or IPv6 address
            // from IPv4 socket.
            if (getSocket().getIPv6())
            {
                raiseSendRequestFailure(sendRequestArgs, new Exception("Cannot send to IPv4 address from IPv6 socket."));
            }
            else
            {
                raiseSendRequestFailure(sendRequestArgs, new Exception("Cannot send to IPv6 address from IPv4 socket."));
            }
            raiseSendRequestComplete(sendRequestArgs);
        }
        else
        {
            // Continue sending request.
            String key = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
    
            // Setting the earliest send time to now makes the shared thread send the request on
            // its next pass. The pulse below starts that pass at once.
            sendRequestArgs.setEarliestTimeToSend(getCurrentTimestampInMilliSeconds());
            synchronized (_activeTransactionsLock)
            {
                // Add the key and value. This will overwrite the previous value of key.
                HashMapExtensions.getItem(_activeTransactions).put(key, sendRequestArgs);
            }

            // Wake up the thread that handles send request STUN transactions.
            synchronized (ICEUdpMessageBroker.__threadLock)
            {
                ICEUdpMessageBroker.__threadLock.pulse();
            }
        }
    }
    
    /***********************************
     * Handles a send request failure.
     */
    private void sendRequestFailure(UdpSendFailureArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();
        Exception ex = e.getException();
        
        // Report a closed socket instead of the raw error.
        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }

        String key = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());

        // Check if the transaction still exists
        boolean transactionExists;
        synchronized (_activeTransactionsLock)
        {
            // Get rid of the transaction data.
            transactionExists = HashMapExtensions.remove(_activeTransactions, key);
        }

        // As in doStunRequestTransaction, only the path that removes the entry reports it, so a
        // response and a send failure cannot both complete one transaction.
        if (transactionExists)
        {
            // The transaction still exists.
            raiseSendRequestFailure(sendRequestArgs, new Exception(StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex));
            raiseSendRequestComplete(sendRequestArgs);
        }
    }

    /***********************************
     * Handles a send request success.
     */
    private void sendRequestSuccess(UdpSendSuccessArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();
        // A successful send only fires the onSendRequest hook. Success and completion wait for a
        // response or a timeout.
        getOnSendRequest().invoke(sendRequestArgs);
    }

    /***********************************
     * Send a response.
     */
    public void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
    {
        // Validate the parameters.
        if (sendResponseArgs == null) { throw new Exception("sendResponseArgs cannot be null."); }

        // Send the data using the provided socket (or virtual socket).
        try
        {
            // Is the socket dead?
            if (getIsClosed())
            {
                // Yep.
                Exception deadSocketException = new Exception("Socket closed.");
                raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not send response. {0}", deadSocketException.getMessage()), deadSocketException));
                raiseSendResponseComplete(sendResponseArgs);
            }
            else
            {
                byte[] sendBuffer = sendResponseArgs.getResponse().getBytes();
                TransportAddress sendAddress = sendResponseArgs.getAddress();

                Holder<byte[]> sendBufferHolder = new Holder<byte[]>(sendBuffer);
                Holder<TransportAddress> sendAddressHolder = new Holder<TransportAddress>(sendAddress);
                preProcess(sendBuffer, sendAddress, sendResponseArgs.getTurnRelay(), sendBufferHolder, sendAddressHolder);
                sendBuffer = sendBufferHolder.getValue();
                sendAddress = sendAddressHolder.getValue();

                // Send.
                if (getSocket() != null)
                {
                    // Create the send arguments.
                    UdpSendArgs sendArgs = new UdpSendArgs(sendBuffer, sendAddress.getIPAddress(), sendAddress.getPort(), sendResponseArgs);
                    final ICEUdpMessageBroker broker = this;
                    sendArgs.setOnSuccess(new fm.SingleAction<fm.UdpSendSuccessArgs>() {
                        public void invoke(fm.UdpSendSuccessArgs e) {
                            try { broker.sendResponseSuccess(e); }
                            catch (Exception ex) {}
                    }});
                    sendArgs.setOnFailure(new fm.SingleAction<fm.UdpSendFailureArgs>() {
                        public void invoke(fm.UdpSendFailureArgs e) {
                            try { broker.sendResponseFailure(e); }
                            catch (Exception ex) {}
                    }});

                    // Send the data.
                    getSocket().sendAsync(sendArgs);
                }
                else // Otherwise, use the virtual socket.
                {
                    // Create the send arguments.
                    UdpSendArgs sendArgs = new UdpSendArgs(sendBuffer, sendAddress.getIPAddress(), sendAddress.getPort(), sendResponseArgs);
                    final ICEUdpMessageBroker broker = this;
                    sendArgs.setOnSuccess(new fm.SingleAction<fm.UdpSendSuccessArgs>() {
                        public void invoke(fm.UdpSendSuccessArgs e) {
                            try { broker.sendResponseSuccess(e); }
                            catch (Exception ex) {}
                    }});
                    sendArgs.setOnFailure(new fm.SingleAction<fm.UdpSendFailureArgs>() {
                        public void invoke(fm.UdpSendFailureArgs e) {
                            try { broker.sendResponseFailure(e); }
                            catch (Exception ex) {}
                    }});

                    // Send the data.
                    getVirtualSocket().sendAsync(sendArgs);
                }
            }
        }
        catch (Exception ex)
        {
            // Report the failure to the caller.
            raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
            raiseSendResponseComplete(sendResponseArgs);
        }
    }
    
    /***********************************
     * Handles a send response failure.
     */
    private void sendResponseFailure(UdpSendFailureArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();
        Exception ex = e.getException();

        // Report a closed socket instead of the raw error.
        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }

        raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not end sending response. {0}", ex.getMessage()), ex));
        raiseSendResponseComplete(sendResponseArgs);
    }

    /***********************************
     * Handles a send response success.
     */
    private void sendResponseSuccess(UdpSendSuccessArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();
        // For responses, a finished send is the whole operation: hook, success and completion are
        // raised together here.
        getOnSendResponse().invoke(sendResponseArgs);
        raiseSendResponseSuccess(sendResponseArgs);
        raiseSendResponseComplete(sendResponseArgs);
    }
    
    void setOnData(Action4<byte[], TransportAddress, Boolean, Integer> value) {
        _onData = value; }

    void setOnSendRequest(SingleAction<ICESendRequestArgs> value) {
        _onSendRequest = value; }

    void setOnSendResponse(SingleAction<ICESendResponseArgs> value) {
        _onSendResponse = value; }

    void setOnSTUNRequest(Action4<STUNMessage, TransportAddress, Boolean, Integer> value) {
        _onSTUNRequest = value; }

    void setOnSTUNResponse(Action4<STUNMessage, TransportAddress, Boolean, Integer> value) {
        _onSTUNResponse = value; }

    private void setProtocol(StreamProtocol value) {
        _protocol = value; }

    private void setSocket(fm.UdpSocket value) {
        _socket = value; }

    private void setVirtualSocket(VirtualUdpSocket value) {
        _virtualSocket = value; }
    
    /***********************************
     * Starts handling link requests.
     */
    public boolean start() throws Exception
    {
        // Keep track of whether we're the first to start the thread or not.
        boolean started = true;

        // Lock the thread resources.
        synchronized (ICEUdpMessageBroker.__threadLock)
        {
            // Verify that this reqeust broker has not been added yet.
            if (ICEUdpMessageBroker.__brokers.contains(this))
            {
                // Starting an already registered broker changes nothing and returns false.
                started = false;
            }
            else
            {
                // Add this request broker to our static collection.
                ICEUdpMessageBroker.__brokers.add(this);
    
                // Are we the first? Then start up the thread.
                if (ArrayListExtensions.getCount(ICEUdpMessageBroker.__brokers) == 1)
                {
                    // The flag is set before the thread starts, so the thread's first loop test
                    // sees it true.
                    ICEUdpMessageBroker.__active = true;
                    final ManagedThread thread = new ManagedThread(new fm.SingleAction<fm.ManagedThread>() {
                        public void invoke(fm.ManagedThread thread) {
                            try { threadLoop(thread); }
                            catch (Exception ex) {}
                    }});
                    thread.setIsBackground(true);
                    thread.start();
                }
            }
        }

        return started;
    }
    
    /***********************************
     * Listen for incoming data on our socket.
     */
    public void startListening()
    {
        // Keep track of if we've started the listen operation or not.
        synchronized (_listeningLock)
        {
            // The flag is checked and set under the lock, so only one listen loop is ever started
            // per broker.
            if (_listening)
            {
                // Already started listening.
                return;
            }
            // Haven't started listening yet.
            _listening = true;
        }

        // Do the actual call to listen on the socket.
        doListen();
    }

    /***********************************
     * Stops handling link requests.
     */
    public boolean stop()
    {
        // Keep track of whether we were running or not.
        boolean running = false;

        // Lock the thread resources.
        synchronized (ICEUdpMessageBroker.__threadLock)
        {
            // Verify that this request broker was in fact running.
            if (ICEUdpMessageBroker.__brokers.contains(this))
            {
                // Remove this request broker from the shared collection.
                ICEUdpMessageBroker.__brokers.remove(this);

                // Are we the last? Then stop the thread.
                if (ArrayListExtensions.getCount(ICEUdpMessageBroker.__brokers) == 0)
                {
                    ICEUdpMessageBroker.__active = false;

                    // Wake up the managed thread so it notices that there are no more request brokers.
                    ICEUdpMessageBroker.__threadLock.pulse();
                }

                // True only when this broker was registered; a second stop returns false.
                running = true;
            }
        }

        return running;
    }
    
    /***********************************
     * The main loop.
     */
    private static void threadLoop(ManagedThread thread) throws Exception
    {
        while (ICEUdpMessageBroker.__active)
        {
            // Let the thread know it's inside a code loop.
            thread.loopBegin();

            // Collate things to do.
            ICEUdpMessageBroker[] brokers = null;
            synchronized (ICEUdpMessageBroker.__threadLock)
            {
                // The snapshot is taken under the lock, so start and stop can change the shared
                // list while brokers are processed outside it.
                brokers = ICEUdpMessageBroker.__brokers.toArray(new ICEUdpMessageBroker[0]);
            }

            // Iterate through each request broker.
            long now = getCurrentTimestampInMilliSeconds();
            // -1 marks "no wakeup yet". Each broker may lower this value, so after the loop it
            // holds the earliest send time across all brokers.
            long nextTime = -1;
            for (ICEUdpMessageBroker broker : brokers)
            {
                // Do the processing.
                nextTime = broker.doStunRequestTransaction(now, nextTime);
            }

            // Sleep until we actually have work to do or someone tells us to
            // wake up.
            if (nextTime < 0)
            {
                synchronized (ICEUdpMessageBroker.__threadLock)
                {
                    // The active flag is rechecked under the lock. If stop() cleared it and pulsed
                    // between the loop test and here, an untimed halt would otherwise wait forever
                    // with no broker left to wake it.
                    if (ICEUdpMessageBroker.__active)
                    {
                        ICEUdpMessageBroker.__threadLock.halt();
                    }
                }
            }
            else
            {
                // Go to sleep until we need to do something.
                long sleepMsec = nextTime - now;

                // Don't want to go to sleep for 'negative' time.
                if (sleepMsec < 0)
                {
                    sleepMsec = 0;
                }

                synchronized (ICEUdpMessageBroker.__threadLock)
                {
                    // The cast is within int range because a scheduled time is at most 6,553,600
                    // ms after the moment it was set.
                    ICEUdpMessageBroker.__threadLock.halt((int)sleepMsec);
                }
            }

            // Let the thread know it's outside a code loop.
            thread.loopEnd();
        }
    }

    /***********************************
     * Try to dispatch a STUN request.
     * @param ICESendRequestArgs sendRequestArgs
     */
    private boolean tryDispatchStunRequest(ICESendRequestArgs sendRequestArgs, Holder<Exception> exception) throws Exception
    {
        // Send the data using the provided socket (or virtual socket).
        try
        {
            // A cancel from onBeforeSend still returns true. The attempt has already been counted
            // and the transaction stays in the map with its new send time. It is retried or times
            // out as if it had been sent.
            if (raiseSendRequestBeforeSend(sendRequestArgs))
            {
                // Is the socket dead?
                if (getIsClosed())
                {
                    // Yep.
                    exception.setValue(new Exception("Socket closed."));
                    // A closed socket is reported through the holder, and the caller then removes
                    // the transaction and raises failure and completion.
                    return false;
                }
    
                byte[] sendBuffer = sendRequestArgs.getRequest().getBytes();
                TransportAddress sendAddress = sendRequestArgs.getAddress();
    
                Holder<byte[]> sendBufferHolder = new Holder<byte[]>(sendBuffer);
                Holder<TransportAddress> sendAddressHolder = new Holder<TransportAddress>(sendAddress);
                preProcess(sendBuffer, sendAddress, sendRequestArgs.getTurnRelay(), sendBufferHolder, sendAddressHolder);
                sendBuffer = sendBufferHolder.getValue();
                sendAddress = sendAddressHolder.getValue();
    
                // Send.
                if (getSocket() != null)
                {
                    // Create the send arguments.
                    UdpSendArgs sendArgs = new UdpSendArgs(sendBuffer, sendAddress.getIPAddress(), sendAddress.getPort(), sendRequestArgs);
                    final ICEUdpMessageBroker broker = this;
                    sendArgs.setOnSuccess(new fm.SingleAction<fm.UdpSendSuccessArgs>() {
                        public void invoke(fm.UdpSendSuccessArgs e) {
                            try { broker.sendRequestSuccess(e); }
                            catch (Exception ex) {}
                    }});
                    sendArgs.setOnFailure(new fm.SingleAction<fm.UdpSendFailureArgs>() {
                        public void invoke(fm.UdpSendFailureArgs e) {
                            try { broker.sendRequestFailure(e); }
                            catch (Exception ex) {}
                    }});
    
                    // Send the data.
                    getSocket().sendAsync(sendArgs);
                }
                else // Otherwise, use the virtual socket.
                {
                    // Create the send arguments.
                    UdpSendArgs sendArgs = new UdpSendArgs(sendBuffer, sendAddress.getIPAddress(), sendAddress.getPort(), sendRequestArgs);
                    final ICEUdpMessageBroker broker = this;
                    sendArgs.setOnSuccess(new fm.SingleAction<fm.UdpSendSuccessArgs>() {
                        public void invoke(fm.UdpSendSuccessArgs e) {
                            try { broker.sendRequestSuccess(e); }
                            catch (Exception ex) {}
                    }});
                    sendArgs.setOnFailure(new fm.SingleAction<fm.UdpSendFailureArgs>() {
                        public void invoke(fm.UdpSendFailureArgs e) {
                            try { broker.sendRequestFailure(e); }
                            catch (Exception ex) {}
                    }});
    
                    // Send the data.
                    getVirtualSocket().sendAsync(sendArgs);
                }
            }

            // A true result only means the send was handed to the socket. Its outcome comes later
            // through sendRequestSuccess or sendRequestFailure.
            exception.setValue(null);
        }
        catch (Exception ex)
        {
            // Hand the error back to the caller.
            exception.setValue(ex);
            return false;
        }
        
        return true;
    }

    /***********************************
     * Validate a response we've received.
     * @param ICESendRequestArgs sendRequestArgs
     * @param STUNMessage response
     * @param TransportAddress remoteAddress
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        // Bad response.
        if (sendRequestArgs.getRequest() instanceof STUNBindingRequest && (response instanceof STUNBindingResponse) == false)
        {
            return new STUNInvalidResponseTypeException("Response type is invalid.");
        }

        // Validate that the transaction IDs match.
        for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
        {
            if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
            {
                // Bad response.
                return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
            }
        }

        // Check if the response is an error message.
        if (Global.equals(response.getMessageType(), STUNMessageType.ErrorResponse))
        {
            // The response is an error message.
            // Transaction failed.

            // Get the error code.
            STUNErrorCodeAttribute error = response.getErrorCode();

            // Do I even have an error code?
            if (error == null)
            {
                // An error response without an error code attribute is treated as a failure of its
                // own kind.
                return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }
            else // We must have an error code.
            {
                STUNException ex = STUNException.createException(error.getCode(), response);
                // An error code with no specific mapping becomes an unknown-code exception that
                // carries the numeric code.
                if (ex == null)
                {
                    return new STUNUnknownErrorCodeException(StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(error.getCode())), error.getCode());
                }
                return ex;
            }
        }

        // Everything checks out. The message is a success response.
        return null;
    }
}

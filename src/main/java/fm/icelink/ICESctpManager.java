/*
 * Runs one SCTP association over an ICE component. It performs the INIT / INIT_ACK / COOKIE_ECHO /
 * COOKIE_ACK handshake, cuts outgoing messages into DATA chunks, rebuilds incoming DATA chunks
 * into messages and acknowledges DATA in both directions with SACK chunks. Incoming packets go
 * through processIncomingSCTPPacket, which updates the shared association state and receive queue,
 * raises finished messages through the onSCTPMessage callback and queues control chunks. A
 * background loop started by open() waits on __sendLock, applies the freshest SACK to the send
 * queue, recounts the congestion window and calls buildSCTPPacket repeatedly to bundle chunks into
 * packets that sendSCTP hands to the component for DTLS encryption. Association states are plain
 * integers: the log messages name 1 closed, 2 COOKIE_WAIT, 3 COOKIE_ECHOED and 4 ESTABLISHED.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteCollection;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.LongHolder;
import fm.ManagedCondition;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.NullableLong;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * Owns one association's send queue, receive queue and control chunk queue. Producers set
 * DontHaltSctpSendLoop and pulse __sendLock so the send loop does not sleep past queued work. The
 * receive queue is touched only from processIncomingSCTPPacket, assembleMessage and
 * raiseReceivedMessage, none of which take the lock for it.
 */
class ICESctpManager {

    /**
     * Rebuilds one message by walking backwards from the TSN of its end chunk, one decrementTSN at
     * a time, until a chunk with the beginning flag is found. Results come back through the two
     * holders. userData gets the payloads joined in ascending TSN order. assembledDataTSNList gets
     * the visited TSNs, starting with endTSN. For example, with chunks at TSN 10 (beginning), 11
     * and 12 (ending) and endTSN 12, the list is {12, 11, 10} and the payload is 10, 11 and 12
     * joined. Callers pass the TSN of a chunk present in the receive queue.
     */
    private void assembleMessage(Holder<byte[]> userData, Holder<long[]> assembledDataTSNList, long endTSN)
    {
        boolean chunksLeft = false;
        ArrayList<SCTPDataChunk> chunks = new ArrayList<SCTPDataChunk>();
        ArrayList<LongHolder> assembledDataTSNList_Internal = new ArrayList<LongHolder>();
        ByteCollection usrData = new ByteCollection();
        
        chunksLeft = true;
        while(chunksLeft)
        {
            chunks.add(_receiveDATAQueue.getChunk(endTSN));     // add the next chunk (first one is the message end chunk.)
            assembledDataTSNList_Internal.add(new LongHolder(endTSN));
            if (_receiveDATAQueue.getChunk(endTSN).getBeginning())
                chunksLeft = false; // beginning reached, exit;
            else    // step back to the previous TSN.
            {
                endTSN = SCTPAuxilary.decrementTSN(endTSN);
                // If a TSN inside the message is missing from the queue, the walk stops early and
                // the message is built from the chunks found so far, without its beginning.
                if(!_receiveDATAQueue.chunkExists(endTSN))
                {
                    Log.error("SCTP: While assembling, did not encounter the beginning of the message in the receiving queue.");
                    chunksLeft = false; // beginning not reached, exit;
                }
            }
        }

        // Combine the user data of the chunks, in TSN order, into a single array.
        for (int i = ArrayListExtensions.getCount(chunks)-1; i > -1 ; i--) {
            usrData.addRange(ArrayListExtensions.getItem(chunks).get(i).getUserData());
        }
        userData.setValue( usrData.toArray());

        // Copies the boxed TSNs into a plain long array of the same length, keeping collection
        // order, end chunk first.
        assembledDataTSNList.setValue(new long[ArrayListExtensions.getCount(assembledDataTSNList_Internal)]);
        for (int i = 0; i < ArrayExtensions.getLength(assembledDataTSNList.getValue()); i++) {
            assembledDataTSNList.getValue()[i] = ArrayListExtensions.getItem(assembledDataTSNList_Internal).get(i).getValue();
        }
    }

    /**
     * Builds at most one packet from the pending work, stores it in the holder (null when nothing
     * was bundled) and returns whether another call is needed. At most one chunk is taken from the
     * control queue per call. A due delayed SACK and then DATA chunks are added only when that
     * control chunk allows bundling and the running size stays under 1050 bytes. DATA comes from
     * the cursor _nextDataChunkToBeExaminedForSending, which the send loop resets and this method
     * advances, so repeated calls continue where the last packet stopped. The send loop calls it
     * with __sendLock held.
     */
    private boolean buildSCTPPacket(Holder<SCTPPacket> packet) throws Exception {
        // Cleared on every call so that a timeout action from an earlier packet is not attached to
        // this one. Only a control chunk taken below sets it again.
        _controlChunkTimeoutThread = null;
        // Packets normally carry the tag the peer chose for itself.
        long partnerVerificationTag = _associationState.getPeerVerificationTag();
        ArrayList<SCTPChunk> chunksToBeSent = new ArrayList<SCTPChunk>();
        boolean allChunksBundled = true;
        boolean moreToBeBuilt = false;

        if(_sendControlChunkQueue.getCount() > 0)
        {
            //First initialization chunks
            SCTPControlChunk control = _sendControlChunkQueue.dequeue();
            if(control.getType() == SCTPChunkType.getInitAck())
            {
                // respondWithINIT_ACK does not store the peer's tag in the association state, so
                // for an INIT_ACK the tag is read from the state cookie carried in the chunk.
                partnerVerificationTag = ((SCTPInitAckChunk)control).getStateCookieChunk().getStateCookie().getPeerVerificationTag();
            }
            // Once a control chunk that cannot share a packet with DATA or SACK chunks is taken,
            // allChunksBundled stays false. The SACK and DATA sections below then only set
            // moreToBeBuilt, leaving that work for a later packet.
            allChunksBundled &= control.getCanBundleWithDataAndSACKChunks();
            chunksToBeSent.add((SCTPChunk) control);
            // A non-null action here starts a retransmission timer thread for this packet once the
            // packet is built.
            _controlChunkTimeoutThread = control.getTimeoutTimerThread();
            // An error chunk saved by respondWithCOOKIE_ECHO goes out with the COOKIE_ECHO only
            // when both fit in 1050 bytes. Otherwise it stays saved and is queued on its own when
            // the COOKIE_ACK arrives.
            if(control.getType() == SCTPChunkType.getCookieEcho())
            if (_errorToCombineWithCookieEcho != null ) 
            { 
                int payloadLength = ArrayExtensions.getLength(control.getBytes()) + ArrayExtensions.getLength(_errorToCombineWithCookieEcho.getBytes());
                if ( payloadLength  <= 1050)
                {
                    chunksToBeSent.add(_errorToCombineWithCookieEcho);
                    _errorToCombineWithCookieEcho = null;
                }
            }
            // Only one control chunk is taken per packet, so any left in the queue need another
            // call.
            if (_sendControlChunkQueue.getCount() > 0) moreToBeBuilt = true;
        }
        int totalChunksSize = 0;

        // A SACK is due when its earliest send time has passed and at least one DATA packet has
        // been counted since the last SACK.
        if(_associationState.getEarliestAllowedSACKSendTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds() && _associationState.getSACKCounter() > 0)
        {
            if (allChunksBundled)
            {
                for (SCTPChunk chunk : chunksToBeSent) {           // determine the current size of the packet. If size is greater than MTU,
                   totalChunksSize += ArrayExtensions.getLength(chunk.getBytes()); // dont add the next chunk there and set the more to be built flag...
                }

                // The SACK built from the last received DATA is added only if it fits beside the
                // chunks already bundled. If it does not fit, another packet is requested instead.
                SCTPSackChunk SACKOnReceivedData = _associationState.getSACKOnReceivedDATA();
                if (ArrayExtensions.getLength(SACKOnReceivedData.getBytes(1050))+ totalChunksSize < 1050)
                {
                    // Sending a SACK resets the counter and pushes the next allowed delayed SACK
                    // 500 ms into the future.
                    _associationState.setSACKCounter(0);
                    chunksToBeSent.add(SACKOnReceivedData);
                    _associationState.setEarliestAllowedSACKSendTime(500 + SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                }
                else
                    moreToBeBuilt = true;
            }
            else
                moreToBeBuilt = true;
        }

        //Second DataChunks
        if(_sendDATAQueue.getCount() > 0 && SCTPStates.canSendDataChunksInState(_associationState.getState()))
        {
            if(allChunksBundled)
            {
                for (SCTPChunk chunk : chunksToBeSent) {           // determine the current size of the packet. If size is greater than MTU,
                   totalChunksSize += ArrayExtensions.getLength(chunk.getBytes()); // dont add the next chunk there and set the more to be built flag...
                }
                // Walks the send queue from the cursor. Acked chunks are skipped. Chunks never
                // sent go out while CWND is below the maximum static CWND, and chunks already sent
                // go out again only in retransmission mode. The first eligible chunk that does not
                // fit stops the walk and stays under the cursor. Example: with 700 bytes bundled,
                // a 400-byte chunk gives 1100, which is not below 1050, so it waits for the next
                // packet.
                boolean chunkNotBundled = false;
                while(!chunkNotBundled && _nextDataChunkToBeExaminedForSending != null)  // set the next chunk to send first.
                {
                    if (!(_nextDataChunkToBeExaminedForSending.getAcked()) //  If a chunk was ACKed earlier, there is no reason to resend it.
                    &&  ((_nextDataChunkToBeExaminedForSending.getTransmissionTime() < 0  // a chunk that was never transmitted is sent
                         && _associationState.getCWND() < _associationState.getMaximumStaticCWND())           //  while the congestion window has room,
                    || (_dataRetransmissionMode                           
                         && _nextDataChunkToBeExaminedForSending.getTransmissionTime() > 0)))   // a transmitted one only in retransmission mode.
                    {
                        int newLength = totalChunksSize + ArrayExtensions.getLength(_nextDataChunkToBeExaminedForSending.getBytes());
                        if (ArrayExtensions.getLength(_nextDataChunkToBeExaminedForSending.getBytes()) + totalChunksSize < 1050)
                        {
                            chunksToBeSent.add(_nextDataChunkToBeExaminedForSending);
                            // Only a first transmission adds to CWND, so the in-flight count grows
                            // by one for each newly sent chunk.
                            if (_nextDataChunkToBeExaminedForSending.getTransmissionTime() < 0)
                                _associationState.setCWND(_associationState.getCWND() + 1);
                            // The send loop uses a positive transmission time to tell chunks
                            // already sent from those never sent.
                            _nextDataChunkToBeExaminedForSending.setTransmissionTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                            totalChunksSize = newLength;
                            // Moves the cursor past the chunk just bundled so the next iteration,
                            // or the next packet, starts after it.
                            _nextDataChunkToBeExaminedForSending = _sendDATAQueue.getNextChunk(_nextDataChunkToBeExaminedForSending.getTSN());
                        }
                        else
                        {
                            chunkNotBundled = true; // the chunk stays the next one to examine for the following packet.
                        }
                    }
                    else
                        _nextDataChunkToBeExaminedForSending = _sendDATAQueue.getNextChunk(_nextDataChunkToBeExaminedForSending.getTSN());
                }
                if(_nextDataChunkToBeExaminedForSending != null) moreToBeBuilt = true; // even if no chunk was added, and chunks were encountered that were not bundled due to size, set more to be built to true.
            }
            else
                moreToBeBuilt = true;
        }
        // Source and destination ports are both fixed at 5000.
        SCTPCommonHeader header = new SCTPCommonHeader(5000, 5000, partnerVerificationTag);
        if(ArrayListExtensions.getCount(chunksToBeSent) > 0)
        {
            packet.setValue( new SCTPPacket(header, chunksToBeSent.toArray(new SCTPChunk[0])));         
            // When the control chunk carried a timeout action, as the INIT and COOKIE_ECHO chunks
            // from this class do, that action runs initT1Loop on a background thread. The thread
            // receives the finished packet and the state at build time, and resends that packet
            // until the state changes or its retries run out.
            if (_controlChunkTimeoutThread != null)
            {
                ManagedThread t1Timer = new ManagedThread(_controlChunkTimeoutThread, true);
                t1Timer.setState(( new ICESctpResendInitArgs(packet.getValue(), _associationState.getState()) ));
                t1Timer.setIsBackground(true);
                t1Timer.start();
            }
        }
        else
            packet.setValue( null);
        return moreToBeBuilt;
    }

    /**
     * Returns false, so the caller drops the packet, when the header's verification tag differs
     * from MyVerificationTag in any state other than 1.
     */
    private boolean checkVerificationTag(SCTPPacket packet) {
        if (1 != _associationState.getState()          // if in Closed, we dont have a verification tag yet. 
        && _associationState.getMyVerificationTag() != packet.getHeader().getVerificationTag()) // Otherwise confirm that the verification tag matches
            return false; 
        return true;
    }

    /**
     * Tears the association down. It marks the association closed and inactive, fails the send
     * callback of each message still in the send queue, empties that queue and wakes the send loop
     * so it sees _active is false and exits. Finally it detaches the component. _shutdownInitated
     * is set first so that sendSCTP stops throwing once the component is gone.
     */
    public void close(){
        Log.debug("SCTP: Shutdown association");
        _shutdownInitated = true;
        synchronized(__sendLock)
        {
            _associationState.setState(1);
            _active = false;

            // chunksLeft is a count of chunks, not a TSN range. The walk below steps through
            // consecutive TSNs from the earliest, skipping TSNs no longer in the queue, until that
            // many chunks were seen.
            long chunksLeft = _sendDATAQueue.getCount();
            long processedChunks = 0;
            if(chunksLeft > 0)
            {
                boolean sctpQueueNotDone = true;
                long currentTSN = _sendDATAQueue.getEarliestTSN();

                while(sctpQueueNotDone)
                {
                    if(_sendDATAQueue.chunkExists(currentTSN))
                    {
                        SCTPDataChunk chunk = _sendDATAQueue.getChunk(currentTSN);
                        processedChunks++;
                        // Only the ending chunk of a message raises the failure, so a message's
                        // SendSCTPArgs, which all its fragments share, is failed once for that
                        // ending chunk rather than once per fragment.
                        if(chunk.getEnding() && chunk.getSendArgs() != null){
                            chunk.getSendArgs().raiseFailure(null, null, new Exception("SCTP: message delivery not acknowledged before shutdown.")); 
                        }
                    }
                    currentTSN = SCTPAuxilary.incrementTSN(currentTSN);
                    sctpQueueNotDone = processedChunks < chunksLeft;
                }
                _sendDATAQueue.removeAll(); // if the TCB is destroyed the sending queue shouldnt be far behind...
            }
            // Setting the flag before pulsing makes the send loop skip its timed wait and run a
            // pass at once.
            _associationState.setDontHaltSctpSendLoop(true);
            __sendLock.pulse();
        }
        // Detached after the lock is released. From here on sendSCTP drops packets silently
        // because _shutdownInitated is true.
        setComponent(null);
    }

    public ICEComponent getComponent() {
        return _component;
    }

    /**
     * Number of counted DATA packets at which a SACK is sent without the 500 ms delay. A value of
     * two means every second packet is acknowledged at once.
     */
    private int getNewDataPacketCountTrigger()
    {
        return 2;
    }

    DoubleAction< fm.icelink.SCTPMessage, Integer> getOnSCTPMessage() {
        return _onSCTPMessage;
    }

    /**
     * Milliseconds added to the current time to schedule the next allowed retransmission when the
     * send loop decides to send.
     */
    private int getT3TimerExtension()
    {
        return 1000;
    }

    /**
     * Sets up a closed association with the given channel counts and advertised receive window.
     * Both channel counts must be at least 1, or an exception is thrown. The maximum static CWND
     * of 350 caps how many new DATA chunks buildSCTPPacket sends while transmitted chunks are
     * still unacknowledged, since CWND counts those chunks. Nothing is sent here: open() starts
     * the send loop, and initiate() or, on a server, an incoming INIT starts the handshake.
     */
    public ICESctpManager(ICEComponent component, int outboundChannels, int inboundChannels, long a_rwnd, EmptyAction onAssociationInitiationSuccess, EmptyAction onAssociationInitFailue) throws Exception {        
        setComponent(component);
        if (inboundChannels < 1)
            throw new Exception("SCTP: Maximum supported number of inbound channels must be at least 1"); 

        if (outboundChannels < 1)
            throw new Exception("SCTP: Desirable number of outbound channels must be at least 1"); 

        SCTPAssociationState newState = new SCTPAssociationState(outboundChannels, inboundChannels, a_rwnd);
        newState.setOnAssociationInitiationSuccess(onAssociationInitiationSuccess);
        newState.setOnAssociationInitiationFailure(onAssociationInitFailue);
        newState.setMaximumStaticCWND(350);
        // Starts false so the first loop pass waits on its timer unless some work pulses the lock.
        newState.setDontHaltSctpSendLoop(false);
        _associationState = newState;
        _sendControlChunkQueue = new SCTPSendControlChunkQueue();
        _sendDATAQueue = new SCTPDataQueue();
    }

    /**
     * Starts the handshake as the client. Only in state 1 does it pick a random verification tag
     * between 1 and 4294967295, use the same number as the first TSN, queue an INIT chunk, move to
     * state 2 and wake the send loop. In any other state it logs and invokes the
     * initiation-failure callback instead of throwing.
     */
    public void initiate() throws Exception {

        if(_associationState.getState() == 1)
        {
            synchronized(__sendLock)
            {
                // MathAssistant.max keeps the tag at least 1, so a random value near zero cannot
                // produce tag 0.
                _associationState.setMyVerificationTag( MathAssistant.max(1, (long)(4294967295d * LockedRandomizer.nextDouble())));
                _associationState.setNextTSNToSend(_associationState.getMyVerificationTag());

                SCTPInitChunk initChunk = new SCTPInitChunk(_associationState.getMyVerificationTag(),
                                        _associationState.getARWND(),
                                        _associationState.getOutboundChannels().getCount(),
                                        _associationState.getInboundChannels().getCount(),
                                        _associationState.getNextTSNToSend(),
                                        null,
                                        _associationState.getPartialReliabilitySupport(),
                                        _associationState.getAuthenticatedChunksSupport(),
                                        _associationState.getSCTPDynamicAddressReconfigurationSupport(),
                                        null,
                                        null,
                                        null);

                _associationState.setState(2);

                ICESctpManager manager = this;
                // The INIT's timeout action runs initT1Loop once buildSCTPPacket starts its timer
                // thread. Exceptions from the loop are swallowed inside that thread.
                initChunk.setTimeoutTimerThread( new SingleAction<ManagedThread>(){
                      public void invoke (ManagedThread thread){
                          try{
                              manager.initT1Loop(thread);
                          }catch (Exception e){}
            }});
                _sendControlChunkQueue.enqueue(initChunk);
                if (_produceVerboseLoggingForSCTP)
                    Log.debugFormat("SCTP: sending INIT at {0} and moving into the COOKIE_WAIT state.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                else
                    Log.debug("SCTP: sending INIT and moving into the COOKIE_WAIT state.");
                _associationState.setDontHaltSctpSendLoop(true);
                __sendLock.pulse();
            }
        }
        else {
            Log.error("SCTP: Cannot initiate an association when connection is not closed."); 
            if(_associationState.getOnAssociationInitiationFailure() != null)
            {
                EmptyAction failureAction = (EmptyAction)_associationState.getOnAssociationInitiationFailure();
                failureAction.invoke();
            }
        }
    }

    /**
     * Retransmission timer for an INIT or COOKIE_ECHO packet, run on its own background thread
     * with the packet and the state it was sent in. Every 200 ms, while the association is still
     * in that state, it resends the packet and decrements InitRetransmitsRemaining. Once the count
     * is below 1, it decrements it once more and closes the association through
     * setToClosedOnFailure, which also ends the loop. Example: with 2 retries left, it resends at
     * about 200 ms and 400 ms, and at 600 ms the count of 0 becomes -1 and the association closes.
     * Any state change ends the loop.
     */
    private void initT1Loop(ManagedThread thread) throws Exception {
        int currentState = ((ICESctpResendInitArgs)thread.getState()).getState();
        SCTPPacket initPacket = ((ICESctpResendInitArgs)thread.getState()).getPacket();
        if (_produceVerboseLoggingForSCTP)
            Log.debugFormat("SCTP scheduling retransmission of a control chunk {0} at {1}.", new String[]{IntegerExtensions.toString(initPacket.getChunks()[0].getType()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});

        while (_associationState.getState() == currentState && _associationState.getInitRetransmitsRemaining() >= 0)
        {
             thread.loopBegin();
            ManagedThread.sleep(200);
            if(_associationState.getInitRetransmitsRemaining() < 1 && _associationState.getState() == currentState)
            {
                synchronized (__sendLock) 
                {
                    // The state is checked outside and again under __sendLock. The incoming path
                    // can move the state on while this thread sleeps, and the second check stops a
                    // close or resend after that has happened.
                    if(_associationState.getState() == currentState)
                    {
                        _associationState.setInitRetransmitsRemaining(_associationState.getInitRetransmitsRemaining() - 1);
                        setToClosedOnFailure();
                        Log.debug("SCTP: Closing connection. Reached the maximum number of retransmissions at the initialization stage.");
                    }
                }
            }
            else if(_associationState.getState() == currentState)
            {
                synchronized (__sendLock) 
                {
                    if(_associationState.getState() == currentState)
                    {
                        if (_produceVerboseLoggingForSCTP)
                                Log.debugFormat("SCTP retransmission of control chunk {0} at {1}.", new String[]{IntegerExtensions.toString(initPacket.getChunks()[0].getType()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                            else
                                Log.debugFormat("SCTP retransmission of control chunk {0}.", new String[]{IntegerExtensions.toString(initPacket.getChunks()[0].getType())});
                            // The packet built for the first transmission is resent as it is.
                            sendSCTP(initPacket);
                            _associationState.setInitRetransmitsRemaining(_associationState.getInitRetransmitsRemaining() - 1);
                    }
                }                   
            }
            thread.loopEnd();
        } 
    }

    /**
     * Starts the outgoing loop on a background thread, or returns false without starting a second
     * loop when the manager is already active. The check and the set of _active happen together
     * under __sendLock, so two concurrent calls cannot both start a loop. Exceptions escaping
     * processOutgoingQueueLoop are swallowed inside the thread.
     */
    public boolean open() throws Exception { 
        synchronized(__sendLock)
        {
            if(_active)
                return false;
            else
            {
                _active = true;
            }
        }
        ICESctpManager manager = this;
        _outgoingQueueThread = new ManagedThread(new SingleAction<ManagedThread>(){
              public void invoke (ManagedThread thread){
                  try{
                      manager.processOutgoingQueueLoop(thread);
                  }catch (Exception e){}
                }});
        _outgoingQueueThread.setIsBackground(true);
        _outgoingQueueThread.start();
        return true;

    }

    /**
     * Entry point for one received packet of dataLen bytes. It returns early on a bad CRC32c
     * checksum, a parse failure or a verification tag mismatch, then handles the chunks in order.
     * Handshake chunks are accepted only as the first chunk and in the matching state. DATA chunks
     * go into the receive queue, the newest SACK is stored for the send loop and heartbeats are
     * answered. After the chunk loop it reports unrecognized chunks, rebuilds the SACK from the
     * receive queue while raising finished messages, and decides whether the SACK goes out at once
     * or after a delay.
     */
    public void processIncomingSCTPPacket(byte[] data, int dataLen) throws Exception {
        if(_produceVerboseLoggingForSCTP)
        Log.debugFormat("SCTP Manager received an SCTP packet at {0}", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
        if(!SCTPPacket.verifyCRC32cChecksum(data, 0, dataLen))
            return;
        SCTPPacket incomingPacket;
        try {
            incomingPacket = SCTPPacket.parseBytes(data, 0, dataLen);
        }
        catch (Exception _ex){
            Log.error("Failed to parse SCTP packets.");
            return;
        }
        if(incomingPacket == null)
        {
            Log.warn("Could not parse SCTP packets.");
        }
        else
        {
            if(!checkVerificationTag(incomingPacket))
                return;
            boolean tryToExtractMoreChunks = true;

            if (incomingPacket.getChunks() == null)
                tryToExtractMoreChunks = false;

            int receivedDATAChunkCount = 0;
            int newDATAChunksProcessedForDropCalculations = 0;
            boolean incomingPacketContainsSACK = false;
            // The cumulative TSN before this packet. The SACK range below starts no later than one
            // past it. A COOKIE_ECHO may change it, so it is read again there.
            long largestTSNReceived = _associationState.getGreatestCumulativeTSNReceived();
            for (int receivedChunkNumber=0;receivedChunkNumber < ArrayExtensions.getLength(incomingPacket.getChunks()) && tryToExtractMoreChunks;receivedChunkNumber++)
            {
                if(_produceVerboseLoggingForSCTP)
                Log.debugFormat("SCTP packet received by manager contains chunk of type {1} at {0}", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), IntegerExtensions.toString(incomingPacket.getChunks()[receivedChunkNumber].getType())});
                if (incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getInit())
                {
                    // Only a server in state 1 answers an INIT, and only when the INIT is the
                    // first chunk. The INIT also ends processing of the packet, whatever else it
                    // carries.
                    if ((_associationState.getState() == 1) && receivedChunkNumber == 0 && _sctpIsServer)
                        respondWithINIT_ACK((SCTPInitChunk)incomingPacket.getChunks()[0]);
                    else
                        Log.debug("SCTP: Association not in CLOSED state when INIT received or control chunk not the first in sequence. Stale packet?"); 
                    tryToExtractMoreChunks = false;
                }
                else if (incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getInitAck())
                {
                    // An INIT_ACK is accepted only in state 2. Processing of the packet stops
                    // after it either way.
                    if ((_associationState.getState() == 2) && receivedChunkNumber == 0)
                        respondWithCOOKIE_ECHO((SCTPInitAckChunk)incomingPacket.getChunks()[0]);
                    else
                        Log.debug("SCTP: Association not in COOKIE_WAIT state when INIT_ACK received or control chunk not the first in sequence. Stale packet?"); 
                    tryToExtractMoreChunks = false;
                }
                else if (incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getCookieEcho())
                {
                    // State 4 is allowed so that a repeated COOKIE_ECHO on an established
                    // association can be answered again. Unlike the other handshake chunks, a
                    // successful COOKIE_ECHO lets the following chunks of the same packet be
                    // processed, so bundled DATA is handled with the newly imported state.
                    if ( (_associationState.getState() == 1 || _associationState.getState() == 4) && receivedChunkNumber == 0)
                    {
                        boolean success = respondWithCOOKIE_ACK((SCTPCookieEchoChunk)incomingPacket.getChunks()[0], incomingPacket.getHeader());
                        // The import in respondWithCOOKIE_ACK may change the cumulative TSN, so
                        // the baseline for the SACK range is read again.
                        largestTSNReceived = _associationState.getGreatestCumulativeTSNReceived();
                        if (!success)   // if success, TCB will be synced correcty to latest TSN sent. If not, tear everything down and cancel the packet.
                        {
                            tryToExtractMoreChunks = false; 
                            this.setToClosedOnFailure();
                        }
                    }
                    else
                    {
                        tryToExtractMoreChunks = false;
                        Log.debug("SCTP: Cookie received in state other than CLOSED or control chunk not the first in sequence. Stale packet?"); 
                    }
                }
                else if (incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getCookieAck())
                {
                    // Taken under __sendLock, the same lock initT1Loop holds while it checks for
                    // state 3. The timer therefore either resends before the change or sees the
                    // new state and stops.
                    synchronized (__sendLock) 
                    {
                    if ((_associationState.getState() == 3) && receivedChunkNumber == 0)
                    {
                        this.setAssociationEstablished();
                        // Refills the retry budget once the handshake is done, to the same value
                        // set when the COOKIE_ECHO was sent.
                        _associationState.setInitRetransmitsRemaining(6000);
                        // An error chunk that did not fit beside the COOKIE_ECHO is sent on its
                        // own now that the association is established.
                        if (_errorToCombineWithCookieEcho != null) 
                        {
                            _sendControlChunkQueue.enqueue(_errorToCombineWithCookieEcho);
                            _errorToCombineWithCookieEcho = null;
                            _associationState.setDontHaltSctpSendLoop(true);
                            __sendLock.pulse();
                        }
                    }
                    else if ((_associationState.getState() != 3))
                    {
                        tryToExtractMoreChunks = true;
                        Log.debug("SCTP: Cookie_ACK received in state other than SCTPStates.COOKIE_ECHOED. Dropping this chunk. If there are other chunks in the same packet, they will be examined."); 
                    }
                    else if (  receivedChunkNumber > 0)
                    {
                        tryToExtractMoreChunks = false;
                        Log.debug("SCTP: Cookie_ACK control chunk not the first in sequence. Dropping this packet.");
                    }
                    }
                }
                else if (incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getData())
                {
                    // DATA is accepted in states 3 through 7. In any other state it is ignored
                    // without a log.
                    if (_associationState.getState() == 4
                     || _associationState.getState() == 5 
                     || _associationState.getState() == 7 
                     || _associationState.getState() == 6 
                     || _associationState.getState() == 3)
                    {
                        // Counts every DATA chunk accepted here, including duplicates and
                        // out-of-range ones, because the SACK scheduling below compares this count
                        // with the number of new chunks.
                        receivedDATAChunkCount++;
                        SCTPDataChunk dataChunk = (SCTPDataChunk)incomingPacket.getChunks()[receivedChunkNumber];
                        // Gap ack block offsets are 16-bit values, so a TSN further than that past the
                        // cumulative TSN ACK cannot be reported in a SACK; such a chunk is dropped.
                        boolean withinReportableRange = SCTPAuxilary.subtractTSN(dataChunk.getTSN(), _associationState.getGreatestCumulativeTSNReceived()) <= 65535;
                        if (withinReportableRange)
                        {
                        //Update the highest TSN received if this one is newer
                        if (SCTPAuxilary.compareTSNs(dataChunk.getTSN(),_associationState.getGreatestReceivedTSN()) == 1) 
                            _associationState.setGreatestReceivedTSN(dataChunk.getTSN());
                        // A compareTSNs result of 1 means the first argument is newer. Chunks at
                        // or below the cumulative ACK are dropped as old.
                        if ( SCTPAuxilary.compareTSNs(dataChunk.getTSN(), _associationState.getGreatestCumulativeTSNReceived())  == 1  
                        &&  !_receiveDATAQueue.chunkExists(dataChunk.getTSN())) 
                        {   // if this chunk does not exist, insert it into the receive DATA queue. if it does exist, the incoming one can be ignored (dropped).
                            newDATAChunksProcessedForDropCalculations++;
                            _receiveDATAQueue.add(dataChunk);
                        }
                        }
                    }
                }
                else if (incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getSack())
                {
                    // SACKs are used in states 3, 4, 5 and 7.
                    if (_associationState.getState() == 4 
                    ||  _associationState.getState() == 5
                    ||  _associationState.getState() == 7
                    ||  _associationState.getState() == 3)
                    {
                        // compareTSNs returns 2 when its first argument is older, so a SACK whose
                        // cumulative TSN ACK is older than the stored one is ignored.
                        if( (_associationState.getFreshestReceivedSACK() == null)
                        ||  (SCTPAuxilary.compareTSNs((((SCTPSackChunk)incomingPacket.getChunks()[receivedChunkNumber]).getCumulativeTSNACK()) , ((_associationState.getFreshestReceivedSACK()).getCumulativeTSNACK())) < 2)) 
                        { //check if the latest SACK has a more recent TSN value. If so, update. Otherwise ignore
                            if (_produceVerboseLoggingForSCTP)
                            {
                                if (_associationState.getFreshestReceivedSACK() != null)
                                Log.debugFormat("New SACK received with the cumulative TSN ACK of {1}, while association's cumulative ACK is {2} at {0}", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())
                                                        , LongExtensions.toString(((SCTPSackChunk)incomingPacket.getChunks()[receivedChunkNumber]).getCumulativeTSNACK())
                                                        , LongExtensions.toString(_associationState.getFreshestReceivedSACK().getCumulativeTSNACK())});
                                else
                                Log.debugFormat("New SACK received with the cumulative TSN ACK of {1} at {0}", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())
                                                        , LongExtensions.toString(((SCTPSackChunk)incomingPacket.getChunks()[receivedChunkNumber]).getCumulativeTSNACK())});
                            }
                            // The send loop works from this single stored SACK. When several
                            // arrive before it runs, only the latest one accepted here is applied.
                            _associationState.setFreshestReceivedSACK((SCTPSackChunk)incomingPacket.getChunks()[receivedChunkNumber]);
                            incomingPacketContainsSACK = true;
                        }
                    }
                }
                else if(incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getHeartbeat()) {
                    // Heartbeats are answered in states 3, 4, 5 and 7 by echoing the heartbeat
                    // info back in a HEARTBEAT_ACK queued as a control chunk.
                    if (_associationState.getState() == 4
                    ||  _associationState.getState() == 5
                    ||  _associationState.getState() == 7
                    ||  _associationState.getState() == 3)
                    {
                        try{
                            SCTPHeartbeatChunk heartbeatRequest = (SCTPHeartbeatChunk)incomingPacket.getChunks()[receivedChunkNumber];
                            if (_produceVerboseLoggingForSCTP)
                            Log.debugFormat("SCTP: Received a heartbeat. Sending HEARTBEAT_ACK at {0}.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                            SCTPHeartbeatAckChunk heartbeatAck = new SCTPHeartbeatAckChunk(heartbeatRequest.getHeartbeatInfo());
                            if (heartbeatAck != null)
                            {
                                synchronized (__sendLock) 
                                {
                                    _sendControlChunkQueue.enqueue(heartbeatAck);
                                    _associationState.setDontHaltSctpSendLoop(true);
                                    __sendLock.pulse();
                                }
                            }
                        }
                        catch (Exception _ex){
                            Log.debug("Failure to process incoming SCTP Heartbeats.");
                        }
                    }
                    else if (_produceVerboseLoggingForSCTP)
                    Log.debugFormat("SCTP: Received a heartbeat; discarding it because the association is in state {1} at {0}.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), IntegerExtensions.toString(_associationState.getState())});
                }
                else if(incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getHeartbeatAck()) {
                    if (_produceVerboseLoggingForSCTP)
                    Log.debugFormat("SCTP: Received a heartbeat ack at {0}.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                }
                else if(incomingPacket.getChunks()[receivedChunkNumber].getType() == SCTPChunkType.getAbort()) {

                    // ABORT is only logged. The association state is not changed here.
                    if( _produceVerboseLoggingForSCTP) {
                        SCTPAbortChunk abort = (SCTPAbortChunk)incomingPacket.getChunks()[receivedChunkNumber];
                        if (abort.getErrorCauses() != null)
                        {
                            Log.debugFormat("SCTP:  Received ABORT from another peer containing {1} error causes at {0}.", 
                                        new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), 
                                        IntegerExtensions.toString(ArrayExtensions.getLength(abort.getErrorCauses()))});
                        }
                        else
                        {
                            Log.debugFormat("SCTP:  Received ABORT from another peer containing no error causes at {0}.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                        }
                    }
                    else{
                        Log.debug("SCTP: Received ABORT from another peer.");
                    }
                }

            }
            // Chunks the parser flagged for reporting are each wrapped in an unrecognized-chunk
            // cause, and all the causes go into one ERROR chunk queued for the peer.
            if( incomingPacket.getUnrecognizedChunksThatShouldBeReportedToSender() != null) {
                SCTPChunk[] unrecognizedChunksThatNeedReported = incomingPacket.getUnrecognizedChunksThatShouldBeReportedToSender();
                if (ArrayExtensions.getLength(unrecognizedChunksThatNeedReported) > 0) {
                    if(_produceVerboseLoggingForSCTP) {
                        Log.debugFormat("SCTP: Reporting unrecognised chunks to the other peer at {0}.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())}); //Report chunks
                    }
                    SCTPUnrecognizedChunkType[] unrecognizedChunks =  new SCTPUnrecognizedChunkType[ArrayExtensions.getLength(unrecognizedChunksThatNeedReported)];
                    
                    for (int i = 0; i < ArrayExtensions.getLength(unrecognizedChunksThatNeedReported); i++) {
                            unrecognizedChunks[i] =  new SCTPUnrecognizedChunkType(unrecognizedChunksThatNeedReported[i]);
                    }
                    SCTPErrorChunk unrecognizedChunkInfo = new SCTPErrorChunk(unrecognizedChunks);
                    synchronized(__sendLock)
                    {
                    _sendControlChunkQueue.enqueue(unrecognizedChunkInfo);
                    _associationState.setDontHaltSctpSendLoop(true);
                    __sendLock.pulse();
                    }
                }
            }
            // now check if new data was added to the received data queue...
            // if new data was received, then also determine the TSNs of the previous or next pieces on the list
            if(receivedDATAChunkCount > 0 && _receiveDATAQueue.getCount() > 0)
            {
                long firstRcTSN = _receiveDATAQueue.getEarliestTSN(); // since the SACK is being updated the first TSN
                //needs to be the cumulative ACK end at the bare minimum. if this is not met, and the chunk is 
                //between the last cumulative ack, extending the chunk will have no effect on the SACK.
                if(SCTPAuxilary.compareTSNs(firstRcTSN,SCTPAuxilary.incrementTSN(largestTSNReceived)) == 1)
                    firstRcTSN = SCTPAuxilary.incrementTSN(largestTSNReceived);
                // the range ends at the greatest received TSN.
                long lastReceivedTSN = _associationState.getGreatestReceivedTSN();
                // numberOfBits is the count of TSNs from firstRcTSN to lastReceivedTSN inclusive.
                // Without wrap-around it is their difference plus one, so 100 to 106 gives 7. With
                // wrap-around, for example firstRcTSN 4294967294 and lastReceivedTSN 1, it is 1 +
                // 1 + 1 + (4294967295 - 4294967294) = 4, covering 4294967294, 4294967295, 0 and 1.
                long numberOfBits = 0;
                // skipped8bits records that the range wrapped past 4294967295. translateIndextoTSN
                // takes the same flag to map array indexes back to TSNs.
                boolean skipped8bits = false;
                if (firstRcTSN <= lastReceivedTSN) 
                    numberOfBits = lastReceivedTSN - firstRcTSN + 1;
                else
                {   // the TSN range wraps around past the maximum TSN value.
                    long tempNumberOfBits = lastReceivedTSN + 1 + 1;
                    tempNumberOfBits +=( 4294967296l - 1) - firstRcTSN;
                        numberOfBits = tempNumberOfBits;
                    skipped8bits = true;
                }

                boolean[] inFlightBits = new boolean[(int)numberOfBits];
                // Each queued TSN marks its slot. In a wrapped range, a TSN not above
                // lastReceivedTSN lies after the wrap, so 4294967296 is added before the offset is
                // taken. For example, TSN 0 with firstRcTSN 4294967294 lands at index 2.
                for (long item : _receiveDATAQueue.getTSNs()) {
                    if(!skipped8bits)
                        inFlightBits[(int)(item - firstRcTSN)] = true;
                    else{
                        if(item > lastReceivedTSN)
                            inFlightBits[(int)(item - firstRcTSN)] = true;
                        else
                            inFlightBits[(int)(item + 4294967296l - firstRcTSN)] = true;
                    }
                }
                // postCummulativeACK counts the run of received TSNs starting at index 0. The
                // cumulative ACK is the last TSN of that run, or firstRcTSN minus one when index 0
                // is empty.
                int postCummulativeACK = 0;
                boolean atPostCummulativeACK = inFlightBits[0];
                ArrayList<SCTPGapAckBlock> gapsDED = new ArrayList<SCTPGapAckBlock>();
                SCTPGapAckBlock currentGap = null;
                boolean inAGap = false;
                boolean inAMessage = false;
                // Gap ack blocks are offsets from the cumulative ACK, so index i becomes i -
                // postCummulativeACK + 1. Example with firstRcTSN 100 and slots T,T,F,T,T,F,T: the
                // run gives postCummulativeACK 2 and cumulative ACK 101. The block opened at i 3
                // starts at 2 and closes at i 5 with end 3, covering TSNs 103 and 104. The block
                // opened at i 6 starts at 5 and is closed after the loop with end 7 - 2 = 5.
                for (int i = 0 ; i < ArrayExtensions.getLength(inFlightBits) ; i++)
                {
                    if(atPostCummulativeACK)
                    {
                        if(inFlightBits[i])
                            postCummulativeACK++;
                        else
                            atPostCummulativeACK = false;
                    }
                    else
                    {
                        if(inAGap)
                        {
                            if (!inFlightBits[i])
                            {
                                // The block closes on the first empty slot. i - postCummulativeACK
                                // is the offset of the slot before it, the last one received.
                                currentGap.setGapAckBlockEnd(i - postCummulativeACK);
                                gapsDED.add(currentGap);
                                currentGap = null;
                                inAGap = false;
                            }
                        }
                        else
                        {
                            if (inFlightBits[i])
                            {
                                currentGap = new SCTPGapAckBlock(i - postCummulativeACK + 1, i - postCummulativeACK + 1);
                                inAGap = true;
                            }
                        }
                    }
                    // check if a message was assembled
                    if (inFlightBits[i])
                    {
                        // Messages are found in the same pass. inAMessage is set by a
                        // beginning-only chunk and cleared by the matching ending chunk or by an
                        // empty slot, so only fragments on consecutive TSNs complete a message.
                        // Chunks already raised are skipped without touching inAMessage.
                        SCTPDataChunk chunk = _receiveDATAQueue.getChunk(translateIndextoTSN(i,skipped8bits, firstRcTSN));
                        if (!chunk.getRaised())
                        {
                            // The inbound channel supplies the next expected stream sequence
                            // number for ordered delivery.
                            SCTPChannel channel = _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier());
                            if (inAMessage)
                            {
                                // A new beginning while a message is still open throws out of
                                // processIncomingSCTPPacket before the SACK is rebuilt.
                                if ((chunk.getBeginning()))
                                    throw new Exception("SCTP: Encountered an unfinished message");
                                else if ((chunk.getEnding()))
                                {
                                    if (chunk.getUnordered())
                                        raiseReceivedMessage(chunk.getTSN());
                                    else
                                    {
                                        // an ordered message is raised only when it is the next expected in its stream
                                        if (chunk.getStreamSequenceNumber() ==  channel.getNextSSN())
                                        {
                                            raiseReceivedMessage(chunk.getTSN());
                                            channel.setNextSSN( SCTPAuxilary.incrementSSN(channel.getNextSSN()));
                                        }
                                    }
                                    // An ordered message whose sequence number is not the expected
                                    // one stays unraised and in the queue, to be examined again
                                    // when later DATA arrives.
                                    inAMessage = false;
                                }
                                
                            }
                            else
                            {
                                if ((chunk.getBeginning()))
                                {
                                    if ((chunk.getEnding()))
                                    {   
                                        if (chunk.getUnordered())
                                            raiseReceivedMessage(chunk.getTSN());
                                        else
                                        {
                                            // an ordered message is raised only when it is the next expected in its stream
                                            if (chunk.getStreamSequenceNumber() ==  channel.getNextSSN())
                                            {
                                                raiseReceivedMessage(chunk.getTSN());
                                                channel.setNextSSN( SCTPAuxilary.incrementSSN(channel.getNextSSN()));
                                            }
                                        }
                                    }
                                    else
                                        inAMessage = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        inAMessage = false;
                    }
                }
                // A block still open at the end runs to the last slot, whose offset is the array
                // length minus postCummulativeACK.
                if(inAGap) 
                {
                    currentGap.setGapAckBlockEnd( (ArrayExtensions.getLength(inFlightBits)) - postCummulativeACK);
                    gapsDED.add(currentGap);
                }
                // Raised chunks at the front of the range are removed from the receive queue.
                // Removal stops at the first empty slot or unraised chunk, so fragments of
                // messages not yet raised stay for later reassembly.
                boolean continueDeletingChunks = true;
                int i = 0;
                while(continueDeletingChunks)
                {
                    if(inFlightBits[i])
                    {
                        SCTPDataChunk chunkToBecomeAnchor = _receiveDATAQueue.getChunk(translateIndextoTSN(i,skipped8bits, firstRcTSN));
                        if (chunkToBecomeAnchor.getRaised())
                        {
                            _receiveDATAQueue.remove(chunkToBecomeAnchor.getTSN());
                            i++;
                            if(i >= ArrayExtensions.getLength(inFlightBits))
                                continueDeletingChunks = false;
                        }
                        else continueDeletingChunks = false;
                    }
                    else continueDeletingChunks = false;

                }

                long cummulativeTSNACK;
                // The cumulative ACK is firstRcTSN + postCummulativeACK - 1, wrapped back into the
                // 32-bit TSN space. For example, 4294967295 + 2 - 1 = 4294967296 becomes 0.
                if((long)(postCummulativeACK + firstRcTSN - 1) > ((long)(4294967296l - 1)))
                    cummulativeTSNACK = ((long)(postCummulativeACK + firstRcTSN - 1 - 4294967296l));
                else
                    cummulativeTSNACK = (long)(postCummulativeACK + firstRcTSN - 1);
                _associationState.setGreatestCumulativeTSNReceived(cummulativeTSNACK);

                SCTPGapAckBlock[] gapBlocksFinal = null;
                if(gapsDED != null) gapBlocksFinal = gapsDED.toArray(new SCTPGapAckBlock[0]);

                // The SACK is only stored here. buildSCTPPacket sends it once its earliest send
                // time has passed and the SACK counter is positive.
                _associationState.setSACKOnReceivedDATA(new SCTPSackChunk(
                                                        _associationState.getGreatestCumulativeTSNReceived(), 
                                                        4294967295L,
                                                        gapBlocksFinal, null)
                                                        );

            }


            if(incomingPacketContainsSACK  || receivedDATAChunkCount > 0) // Check if SACK should be sent right away or delayed
            {
                boolean shouldSACKBeSentSoon = false;
                synchronized (__sendLock) 
                {
                    if( receivedDATAChunkCount > 0 ) 
                    {
                        // Both counts are int, so the quotient is 0 whenever any DATA chunk in the
                        // packet was a duplicate, old or out of range, and the SACK counter jumps
                        // to the trigger. When every chunk was new, the quotient is 1 and the
                        // counter just increments. Example: 3 received and 2 new gives 0.
                        if(((newDATAChunksProcessedForDropCalculations / receivedDATAChunkCount) < .4))
                            _associationState.setSACKCounter(getNewDataPacketCountTrigger()); // if some received DATA chunks were duplicates or old, trigger a SACK right away.
                        else
                            _associationState.setSACKCounter(_associationState.getSACKCounter() + 1);
                    }

                    if( incomingPacketContainsSACK)
                    { 
                        shouldSACKBeSentSoon = true;
                        // ProcessIncomingSACK is a static flag on SCTPAssociationState that tells
                        // the send loop a stored SACK awaits. It is set or cleared by every packet
                        // that reaches this block, so the last such packet before the send loop
                        // runs decides whether the stored SACK is applied.
                        SCTPAssociationState.setProcessIncomingSACK(true);
                    }
                    else
                       SCTPAssociationState.setProcessIncomingSACK(false); 
                    // Reaching the trigger makes the SACK due now. The first counted packet
                    // instead schedules it 500 ms ahead, and later packets below the trigger leave
                    // that time alone.
                    if (_associationState.getSACKCounter() >= getNewDataPacketCountTrigger())
                    {
                        _associationState.setEarliestAllowedSACKSendTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                        shouldSACKBeSentSoon = true;
                    }
                    else if (_associationState.getSACKCounter() == 1 && receivedDATAChunkCount > 0)  // set a 500 ms delay timer is this was the first of the new data packets to be added. If this is the first, it should wake up after 1/2 second.
                    {
                        _associationState.setEarliestAllowedSACKSendTime(500 + SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                    }
                    // Only an immediate SACK or a received SACK wakes the send loop. A delayed
                    // SACK is picked up when the loop next wakes.
                    if(shouldSACKBeSentSoon)
                    {
                       _associationState.setDontHaltSctpSendLoop(true);
                       __sendLock.pulse();
                    }
                } 
            }
        }
    }
    /**
     * Body of the send thread started by open(), repeated while _active is true. Each pass, under
     * __sendLock, waits for the earlier of the SACK and retransmission times unless it is woken.
     * It then applies the stored SACK to the send queue and recounts CWND as the number of
     * transmitted but unacknowledged chunks. Next it decides whether new or retransmitted DATA
     * should go out and collects packets from buildSCTPPacket. The packets are sent, and success
     * callbacks for fully acknowledged messages are raised, only after the lock is released. An
     * exception in a pass is logged while active, and the loop continues.
     */
    private void processOutgoingQueueLoop(ManagedThread thread) throws Exception {

        boolean resendingNeeded = true;
        SCTPPacket sctpPacketOut = null;
        boolean containsSACKData = false;

        // queue and fullyAckedMesages are filled under the lock, drained after it, and cleared at
        // the end of each pass.
        ArrayList<SCTPPacket> queue = new  ArrayList<SCTPPacket>();
        ArrayList<SCTPDataChunk> fullyAckedMesages = new ArrayList<SCTPDataChunk>();
        while(_active){
             thread.loopBegin();
            try{
                synchronized (__sendLock) {

                    sctpPacketOut = null;
                    containsSACKData = false;
                    long currentTimeStamp = SCTPAuxilary.getCurrentTimestampInMilliSeconds();
                    // Example: at time 1000 with the SACK time at 1200 and the retransmission time
                    // at 1800, the minimum is 1200 and the wait is 200 ms. If either time is at or
                    // before now, the minimum is now and the 500 ms default applies.
                    long TimeToThreadWakeUp = MathAssistant.min( MathAssistant.max(_associationState.getEarliestAllowedSACKSendTime(), currentTimeStamp), MathAssistant.max(_associationState.getEarliestAllowedRetransmissionTime(), currentTimeStamp));
                    /* Set Timer to the minimum of the timers */
                    int timerValue = 500;                           // if no wake up time lies in the future, set the timer to sleep for half a second.  
                    if (TimeToThreadWakeUp > currentTimeStamp)         // If the next wake up time is not a value in the past, wait until then.
                        timerValue = (int)(TimeToThreadWakeUp - currentTimeStamp);

                    if ( _produceVerboseLoggingForSCTP)
                    {
                        Log.infoFormat("SCTP: current cwnd is {0} chunks.", new String[]{LongExtensions.toString(_associationState.getCWND())});
                        Log.infoFormat("SCTP: current data queue is {0} chunks.", new String[]{IntegerExtensions.toString(_sendDATAQueue.getCount())});
                    }
                    // Each producer sets the flag before pulsing, so work queued while this thread
                    // was busy is seen here and the wait is skipped. The flag is then cleared for
                    // the next pass.
                    if (!_associationState.getDontHaltSctpSendLoop())
                        __sendLock.halt(timerValue);
                    _associationState.setDontHaltSctpSendLoop(false);
                    // CWND is rebuilt from zero on each pass by the counting below.
                    _associationState.setCWND(0l);
                    /* Check and process an incoming SACK */
                    if (_associationState.getFreshestReceivedSACK() != null && SCTPAssociationState.getProcessIncomingSACK()) //If a new SACK message exists, process it.
                    {
                        SCTPAssociationState.setProcessIncomingSACK(false);
                        containsSACKData = true;
                        SCTPSackChunk newSACK = _associationState.getFreshestReceivedSACK();
                        long TSNACK = newSACK.getCumulativeTSNACK();
                        SCTPGapAckBlock[] gapAckBlocks = newSACK.getGapAckBlocks();
                        long gapAckBlockCount;
                        if (gapAckBlocks == null)
                            gapAckBlockCount = 0;
                        else
                            gapAckBlockCount = ArrayExtensions.getLength(gapAckBlocks);
                        if(_sendDATAQueue.getCount() > 0)
                        {
                        // Mark the chunks covered by the SACK as acked and the ones it does not cover as not acked.
                        long startAckedChunk = _sendDATAQueue.getAllAckedUpTo();
                        if (SCTPAuxilary.compareTSNs(startAckedChunk, TSNACK) == 2 )
                        {   // The cumulative TSN ACK is ahead of what was acked so far: mark all chunks up to it as acked.
                            // Walking forward to the cumulative ACK, each ending chunk completes a
                            // message and is recorded for its success callback. Example:
                            // AllAckedUpTo 10, TSN ACK 13, and chunks 11 (beginning), 12 (ending)
                            // and 13 (beginning). Chunks 11 to 13 are marked acked, the message
                            // ending at 12 is recorded, and AllAckedUpTo becomes 13.
                            SCTPDataChunk chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(startAckedChunk);
                            long anchorTSN = chunkToBecomeAnchor == null ? -1 : chunkToBecomeAnchor.getTSN();
                            while(chunkToBecomeAnchor != null && SCTPAuxilary.compareTSNs(chunkToBecomeAnchor.getTSN(), TSNACK) != 1 )
                            { 
                                chunkToBecomeAnchor.setAcked(true);
                                anchorTSN = chunkToBecomeAnchor.getTSN();
                                if (chunkToBecomeAnchor.getEnding())
                                {
                                    fullyAckedMesages.add(chunkToBecomeAnchor);
                                    _sendDATAQueue.purge(anchorTSN);  // remove the acked chunks up to this message end.
                                }
                                chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(anchorTSN);
                            }
                            if( _sendDATAQueue.getCount() > 0) _sendDATAQueue.setAllAckedUpTo(anchorTSN);
                        }
                        // The cumulative TSN ACK is behind what was acked so far: mark the chunks past it as not acked.
                        else if (SCTPAuxilary.compareTSNs(startAckedChunk, TSNACK) == 1 )
                        {
                            // Moving back, chunks after the TSN ACK up to the old point lose their
                            // acked mark. AllAckedUpTo becomes the chunk just before the first of
                            // them, or -1 when there is none.
                            SCTPDataChunk chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(TSNACK);
                            long newAllAckedUpTo;
                            if (chunkToBecomeAnchor == null)
                                newAllAckedUpTo = -1;
                            else
                            {   
                                SCTPDataChunk previousChunk = _sendDATAQueue.getPreviousChunk(chunkToBecomeAnchor.getTSN());
                                if (previousChunk == null)
                                    newAllAckedUpTo = -1;
                                else
                                    newAllAckedUpTo = previousChunk.getTSN();
                            }
                            while(chunkToBecomeAnchor != null && SCTPAuxilary.compareTSNs(chunkToBecomeAnchor.getTSN(), startAckedChunk) != 1 )
                            {   
                                chunkToBecomeAnchor.setAcked(false);
                                chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(chunkToBecomeAnchor.getTSN());
                            }
                            _sendDATAQueue.setAllAckedUpTo(newAllAckedUpTo);
                        }
                        // Gap blocks are applied starting from the first unacked chunk. Their
                        // offsets are measured from AllAckedUpTo, or from 0 when it is -1.
                        SCTPDataChunk chunkToBecomeAnchor = _sendDATAQueue.getFirstUnACKed();
                        int expectedGapStart = 1;
                        long baseTSN; 
                        if (_sendDATAQueue.getAllAckedUpTo() == -1)
                            baseTSN  = 0;
                        else
                            baseTSN = _sendDATAQueue.getAllAckedUpTo();
                        for (int blockIndex = 0; blockIndex < gapAckBlockCount ; blockIndex++)
                        {
                            if(SCTPAuxilary.compareTSNs((gapAckBlocks[blockIndex].getGapAckBlockStart()) , expectedGapStart) == 1 ) // the block must start past the previous one, otherwise it is invalid.
                            {   // chunks before the start of this block were not received; mark them as not acked.
                                boolean done  = false;
                                while (chunkToBecomeAnchor != null && !done  ) 
                                {
                                    // A result of 2 means the chunk's offset from baseTSN is still
                                    // below the block start. Each such chunk counts into CWND if
                                    // it was transmitted and otherwise flags unsent data.
                                    // containsSACKData is cleared so the retransmission test below
                                    // can fire.
                                    if ( SCTPAuxilary.compareTSNs(SCTPAuxilary.subtractTSN(chunkToBecomeAnchor.getTSN(),baseTSN ), gapAckBlocks[blockIndex].getGapAckBlockStart()) == 2 ) 
                                    {
                                        containsSACKData = false;
                                        chunkToBecomeAnchor.setAcked(false);
                                        if (chunkToBecomeAnchor.getTransmissionTime() > 0)
                                            _associationState.setCWND(_associationState.getCWND() + 1);
                                        else
                                            _newDATAAvailable = true;
                                        chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(chunkToBecomeAnchor.getTSN());
                                    }
                                    else 
                                        done = true;
                                }
                            }
                            else
                            {
                                Log.errorFormat("SCTP: incoming SACK from another party is malformed. Inappropreate GapAck block indexing.", new String[0]);
                            }

                            // A complete unordered message inside a gap block is reported as
                            // acknowledged and removed at once, even before the cumulative ACK
                            // reaches it. TSNOfNextInSquence tracks its fragments so that only an
                            // unbroken run from beginning to end counts.
                            boolean inUnorderedMessage = false;
                            long TSNOfNextInSquence = -1; 
                            ArrayList<Long> unorderedMessagePieces = new ArrayList<Long> (); 
                            if( gapAckBlocks[blockIndex].getGapAckBlockEnd() - gapAckBlocks[blockIndex].getGapAckBlockStart() >= 0)
                            { // chunks inside this block were received; mark them as acked.
                                boolean done  = false;
                                while (chunkToBecomeAnchor != null && !done  ) {
                                    if( SCTPAuxilary.compareTSNs(SCTPAuxilary.subtractTSN(chunkToBecomeAnchor.getTSN(), (baseTSN)), gapAckBlocks[blockIndex].getGapAckBlockEnd()) != 1
                                    ) {
                                        chunkToBecomeAnchor.setAcked(true);
                                        if(chunkToBecomeAnchor.getUnordered())
                                        {
                                            if (chunkToBecomeAnchor.getBeginning() && chunkToBecomeAnchor.getEnding()) // it is one full message.
                                            {
                                                fullyAckedMesages.add(chunkToBecomeAnchor);
                                                _sendDATAQueue.remove(chunkToBecomeAnchor.getTSN());
                                            }
                                            else if (chunkToBecomeAnchor.getBeginning())
                                            {
                                                inUnorderedMessage = true;
                                                unorderedMessagePieces.add(chunkToBecomeAnchor.getTSN());
                                                TSNOfNextInSquence = SCTPAuxilary.incrementTSN(chunkToBecomeAnchor.getTSN());
                                            }
                                            else if(chunkToBecomeAnchor.getEnding())
                                            {
                                                // Only an ending that directly follows the tracked
                                                // fragments completes the message. The pieces
                                                // collected since its beginning are then removed
                                                // from the send queue.
                                                if (inUnorderedMessage && chunkToBecomeAnchor.getTSN() == TSNOfNextInSquence )
                                                { 
                                                    fullyAckedMesages.add(chunkToBecomeAnchor);
                                                    inUnorderedMessage = false;
                                                    unorderedMessagePieces.add(chunkToBecomeAnchor.getTSN());
                                                    for (Long unorderedTSN : unorderedMessagePieces) {
                                                        _sendDATAQueue.remove(unorderedTSN);
                                                    }
                                                    unorderedMessagePieces.clear();
                                                    // the complete message is removed from the queue.
                                                }
                                            }
                                            else if(inUnorderedMessage && chunkToBecomeAnchor.getTSN() == TSNOfNextInSquence)
                                            {
                                                TSNOfNextInSquence = SCTPAuxilary.incrementTSN(chunkToBecomeAnchor.getTSN());
                                            }
                                        }
                                        chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(chunkToBecomeAnchor.getTSN());
                                    }
                                    else 
                                        done = true;
                                }
                            }
                            else
                            {
                                Log.errorFormat("SCTP: incoming SACK from another party is malformed. Inappropreate GapAck block indexing.", new String[0]);
                            }
                            // The next block has to start after this one ends.
                            expectedGapStart = gapAckBlocks[blockIndex].getGapAckBlockEnd() + 1;
                        }
                        if(chunkToBecomeAnchor  == null)    // there are no unacked chunks left.
                        {
                            _sendDATAQueue.setNotAckedPast(-1);
                        }
                        else if (SCTPAuxilary.compareTSNs(_sendDATAQueue.getNotAckedPast(), chunkToBecomeAnchor.getTSN()) == 1 )  // the not-acked boundary lies past the first unacked chunk; move it back.
                        {
                            // When the not-acked boundary moves back, the chunks from the new
                            // boundary up to the old one are marked unacked again and counted into
                            // CWND or flagged as new data. containsSACKData is cleared.
                            long notAckedPastTemp = _sendDATAQueue.getNotAckedPast();
                            long chunkToBecomeAnchorTSN = chunkToBecomeAnchor.getTSN();
                            _sendDATAQueue.setNotAckedPast(chunkToBecomeAnchorTSN);
                            boolean done = false;
                            while(chunkToBecomeAnchor != null && !done  )
                            {
                                containsSACKData = false;
                                chunkToBecomeAnchor.setAcked(false);
                                if (chunkToBecomeAnchor.getTransmissionTime() > 0)
                                    _associationState.setCWND(_associationState.getCWND() + 1);
                                else
                                    _newDATAAvailable = true;
                                chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(chunkToBecomeAnchor.getTSN());
                                if (chunkToBecomeAnchor != null) 
                                {
                                    done = SCTPAuxilary.compareTSNs(chunkToBecomeAnchor.getTSN(),notAckedPastTemp) < 2;
                                }
                            }
                        }
                        else if (SCTPAuxilary.compareTSNs(_sendDATAQueue.getNotAckedPast(), chunkToBecomeAnchor.getTSN()) == 2 )     // the first unacked chunk lies past the not-acked boundary; move the boundary up.
                        {
                            _sendDATAQueue.setNotAckedPast(chunkToBecomeAnchor.getTSN());
                        }
                        // Counts the remaining transmitted chunks into CWND and stops at the first
                        // chunk never sent, which also flags that new data is waiting.
                        boolean done  = false;
                        while (chunkToBecomeAnchor != null && !done ) { 
                            if (chunkToBecomeAnchor.getTransmissionTime() > 0)  // a transmitted chunk counts towards the congestion window.
                                _associationState.setCWND(_associationState.getCWND() + 1);
                            else
                            {
                                _newDATAAvailable = true;
                                done = true;
                            }
                            chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(chunkToBecomeAnchor.getTSN());
                        }
                        }
                    }
                    else // No SACK to process: count the transmitted, unacked chunks towards the congestion window.
                    {
                        // Without a new SACK, CWND is rebuilt from the first unacked chunk
                        // onwards, and the walk stops before the first chunk never sent. Any acked
                        // or unsent chunk met on the way sets _newDATAAvailable.
                        SCTPDataChunk chunkToBecomeAnchor = _sendDATAQueue.getFirstUnACKed();

                        boolean done  = false;
                        while (chunkToBecomeAnchor != null && !done )
                        {
                            if (!chunkToBecomeAnchor.getAcked()  
                            && (chunkToBecomeAnchor.getTransmissionTime() > 0)) 
                            {
                                _associationState.setCWND(_associationState.getCWND() + 1);
                            }
                            else
                                _newDATAAvailable = true;
                            chunkToBecomeAnchor = _sendDATAQueue.getNextChunk(chunkToBecomeAnchor.getTSN());

                            if(chunkToBecomeAnchor != null && chunkToBecomeAnchor.getTransmissionTime() < 0) 
                            {
                                done = true;
                            }
                        }
                    }

                    // Retransmission mode is on when a retransmission time is set (not -1) and has
                    // passed. buildSCTPPacket then also resends chunks already transmitted.
                    _dataRetransmissionMode = !(_associationState.getEarliestAllowedRetransmissionTime() == -1) && (_associationState.getEarliestAllowedRetransmissionTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                    // Sending is needed when there is new data and CWND is below its maximum. It
                    // is also needed when retransmission mode is on, the queue is not empty and
                    // containsSACKData is false, meaning no SACK was applied this pass or the one
                    // applied left chunks unacknowledged.
                    resendingNeeded = (_newDATAAvailable && (_associationState.getCWND() < _associationState.getMaximumStaticCWND()))||(!containsSACKData && _dataRetransmissionMode && _sendDATAQueue.getCount() > 0) ;

                    // Packets are built when a control chunk is waiting, DATA needs sending or a
                    // delayed SACK has become due.
                    boolean moreToBuild = _sendControlChunkQueue.getCount() > 0
                                    || resendingNeeded
                                    ||((_associationState.getEarliestAllowedSACKSendTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds())&&(_associationState.getSACKCounter()>0));

                    _newDATAAvailable = false;

                    // Each decision to send pushes the retransmission time 1000 ms ahead, but only
                    // once the previous time has passed, so repeated wake-ups within that period
                    // do not keep moving it.
                    if (resendingNeeded && (_associationState.getEarliestAllowedRetransmissionTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds())) 
                    _associationState.setEarliestAllowedRetransmissionTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds() + getT3TimerExtension());

                    // The DATA cursor restarts at the first unacked chunk on each pass with a
                    // non-empty queue, so buildSCTPPacket walks the queue from there again.
                    if(_sendDATAQueue.getCount() > 0)
                        _nextDataChunkToBeExaminedForSending = _sendDATAQueue.getFirstUnACKed();

                    sctpPacketOut = null;
                    // buildSCTPPacket is called until it reports nothing more to build. Each
                    // non-null packet is kept for sending after the lock is released.
                    while(moreToBuild)
                    {
                        Holder<SCTPPacket> sctpPacketOutRef = new Holder<SCTPPacket> (sctpPacketOut);
                        boolean result = buildSCTPPacket(sctpPacketOutRef);
                        sctpPacketOut = sctpPacketOutRef.getValue();
                        moreToBuild = result;

                        if (sctpPacketOut != null)
                        {
                            queue.add(sctpPacketOut);
                        }
                    }
                }
                for(SCTPPacket pack : queue)
                {
                    // Yields the processor with a 1 ms sleep and resets the counter before sending
                    // the packet.
                    if (_numberOfPacketsSentSinceLastProcessorYield >= 0) // yield the processor before sending.
                    {
                        ManagedThread.sleep(1);
                        _numberOfPacketsSentSinceLastProcessorYield = 0;
                        sendSCTP(pack);
                    }
                    else
                    {
                        _numberOfPacketsSentSinceLastProcessorYield++;
                        sendSCTP(pack);
                    }
                } 

                //Run the callback functions associated with all messages that were ACKed.
                for (SCTPDataChunk chunk : fullyAckedMesages) {
                    // Callbacks run after __sendLock is released, once this pass's packets have
                    // been handed to sendSCTP.
                    if (chunk.getSendArgs() != null)
                        chunk.getSendArgs().raiseSuccess(null, null); 
                }
                fullyAckedMesages.clear();
                queue.clear();
            }
            catch (Exception e){
                // Errors after close() are not logged, since _active is then false.
                if (_active)
                Log.error("Could not process outgoing SCTP queue.", e);
            }
            thread.loopEnd();
        }
    }
        /**
         * Delivers one complete message whose last chunk has TSN lastTSN. assembleMessage gathers
         * its fragments, and the message takes its payload type, unordered flag and stream
         * identifier from that last chunk. onSCTPMessage is then invoked with the message and
         * stream. Afterwards each fragment is marked raised, which makes the scan in
         * processIncomingSCTPPacket skip it and lets its front cleanup remove it from the receive
         * queue.
         */
        private void raiseReceivedMessage(long lastTSN)
        {
            long[] assembledDataTSNList = new long[0];
            byte[] assembledPayload = new byte[0];
            Holder<byte[]> assembledPayloadHolder = new Holder<byte[]>(assembledPayload);
            Holder<long[]> assembledDataTSNListHolder = new Holder<long[]>(assembledDataTSNList);
            assembleMessage(assembledPayloadHolder,assembledDataTSNListHolder, lastTSN); // assemble this message back from its end chunk.
            assembledPayload = assembledPayloadHolder.getValue();
            assembledDataTSNList = assembledDataTSNListHolder.getValue();
            
            SCTPMessage finishedMessage = new SCTPMessage(assembledPayload);
            finishedMessage.setPayloadType(_receiveDATAQueue.getChunk(lastTSN).getPayloadProtocolIdentifier());
            finishedMessage.setUnordered(_receiveDATAQueue.getChunk(lastTSN).getUnordered());
            
            this.getOnSCTPMessage().invoke(finishedMessage, _receiveDATAQueue.getChunk(lastTSN).getStreamIdentifier());
            
            for(int i = 0; i < ArrayExtensions.getLength(assembledDataTSNList); i++)
            {
                _receiveDATAQueue.getChunk(assembledDataTSNList[i]).setRaised(true);
            }
        }
    /**
     * Checks a COOKIE_ECHO with the secret key and returns whether the caller may keep processing
     * the packet. False makes the caller close the association. In state 1, the cookie must parse,
     * its own tag must equal the packet header's tag and it must be at most 12000 ms old. The
     * association state is then imported from it, the association becomes established and a
     * COOKIE_ACK is queued. In state 4, a cookie whose two tags match the current association only
     * triggers another COOKIE_ACK.
     */
    private boolean respondWithCOOKIE_ACK(SCTPCookieEchoChunk incomingCOOKIEECHOChunk, SCTPCommonHeader commonHeader) throws Exception {
        int test = 0;
        if(_associationState.getSecretKeyForSCTPCookie() == null)
        {
            Log.error("SCTP: missing secret key to extract cookie."); 
            return false;
        }
        IntegerHolder testHolder = new IntegerHolder(test);
        SCTPStateCookie cookieParameter = SCTPStateCookie.parseBytes(incomingCOOKIEECHOChunk.getCookieBytes(), testHolder, _associationState.getSecretKeyForSCTPCookie());
        test = testHolder.getValue();
        SCTPStateCookie cookie = cookieParameter;


        if ((_associationState.getState() == 1) && cookie == null)
        {
            Log.error("SCTP: Could not extract cookie."); 
            return false;
        }
        else if ((_associationState.getState() == 4) && cookie == null)
        {
            return false;
        }
        else
        {
            SCTPAssociationState TCB_Extracted = new SCTPAssociationState(cookie);
            if (_associationState.getState() == 1)
            {
                // The peer puts our tag in its header, and the cookie records the tag this side
                // chose in respondWithINIT_ACK, so the two must match.
                if (commonHeader.getVerificationTag() != TCB_Extracted.getMyVerificationTag())
                { 
                    Log.error("SCTP: Verification flag in incoming cookie does not match declared verification flag."); 
                    return false;
                }
            }
            else if (_associationState.getState() == 4) // a duplicate COOKIE_ECHO on an established association
            {
                if (_associationState.getPeerVerificationTag() != TCB_Extracted.getPeerVerificationTag() || _associationState.getMyVerificationTag() != TCB_Extracted.getMyVerificationTag())
                {
                    Log.error("SCTP: Verification tag mismatch on a duplicate COOKIE_ECHO. Discarding packet."); 
                    return false;
                }
                if (_produceVerboseLoggingForSCTP)
                Log.debugFormat("SCTP: Received a valid duplicate COOKIE_ECHO. Re-sending COOKIE_ACK at {0}.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())}); 
                else 
                Log.debug("SCTP: Received a valid duplicate COOKIE_ECHO. Re-sending COOKIE_ACK."); 
                SCTPCookieAckChunk newCookieAck = new SCTPCookieAckChunk();
                synchronized (__sendLock) 
                {
                    if (_associationState.getState() == 4)
                    {
                        _sendControlChunkQueue.enqueue(newCookieAck);
                        _associationState.setDontHaltSctpSendLoop(true);
                        __sendLock.pulse();
                    }
                }
                return true;
            }
            // Example: a cookie stamped at 1000 expires at 13000. Received at 15000, it is stale
            // and the error reports 2000 ms of staleness.
            long staleCookieTime = cookie.getTimestamp() + 12000L;

            if (staleCookieTime < SCTPAuxilary.getCurrentTimestampInMilliSeconds())
            {
                SCTPErrorCause[] staleCookiePerhaps = new SCTPErrorCause[1];
                staleCookiePerhaps[0] = new SCTPStaleCookieError(new NullableLong(SCTPAuxilary.getCurrentTimestampInMilliSeconds() - staleCookieTime));
                SCTPErrorChunk staleCookieError = new SCTPErrorChunk(staleCookiePerhaps);
                synchronized (__sendLock) 
                {
                    _sendControlChunkQueue.enqueue(staleCookieError);
                    Log.error("SCTP: Stale cookie at initiation stage."); 
                    _associationState.setDontHaltSctpSendLoop(true);
                    __sendLock.pulse();
                }
                return false;
            }

            synchronized (__sendLock) {
                // The send loop reads the association state under this same lock, so it sees the
                // import and the move to state 4 together.
                _associationState.importSCTPAssociationStateArgsParameters(TCB_Extracted); // import relevant data.

                this.setAssociationEstablished();

                if(_produceVerboseLoggingForSCTP)
                Log.debugFormat("SCTP: sending COOKIE_ACK at {0}.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                else
                Log.debug("SCTP: sending COOKIE_ACK.");
                SCTPCookieAckChunk returnCOOKIEACK = new SCTPCookieAckChunk();
                _associationState.setDontHaltSctpSendLoop(true);
                _sendControlChunkQueue.enqueue(returnCOOKIEACK);
                __sendLock.pulse();
                return true;
            }
        }

    }

    /**
     * Handles an INIT_ACK while in state 2. It takes the peer's tag, receive window and stream
     * count, and aligns the received-TSN bookkeeping with the peer's initial TSN. It then moves to
     * state 3 and queues a COOKIE_ECHO carrying the cookie bytes from the INIT_ACK. A missing
     * cookie, an initiate tag of 0 or zero outbound channels closes the association instead. Runs
     * entirely under __sendLock.
     */
    private void respondWithCOOKIE_ECHO(SCTPInitAckChunk incomingINITACKChunk) throws Exception {    
        synchronized (__sendLock) {
            byte[] stateCookie = incomingINITACKChunk.getStateCookieChunk().getStateCookieBytes();
            if(stateCookie == null)                         //  if this cookie is misformed, dont even send a response.
            {
                Log.error("SCTP: init ack does not contain properly reflected cookie."); 
                this.setToClosedOnFailure();
            }
            else
            {
                SCTPCookieEchoChunk cookieEchoResponse = new SCTPCookieEchoChunk(stateCookie);
                ICESctpManager manager = this;
                // Like the INIT, the COOKIE_ECHO gets a timeout action, so initT1Loop resends it
                // until the state moves on from 3.
                cookieEchoResponse.setTimeoutTimerThread(   new SingleAction<ManagedThread>(){
                      public void invoke (ManagedThread thread){
                          try{
                              manager.initT1Loop(thread);
                          }catch (Exception e){}
                    }});
                if(incomingINITACKChunk.getInitiateTag() == 0)
                {
                    Log.error("SCTP: initiate tag is 0. Aborting association establishment.");
                    this.setToClosedOnFailure();
                }
                else
                {
                    _associationState.setPeerVerificationTag(incomingINITACKChunk.getInitiateTag());
                    _associationState.setPeerRWND(incomingINITACKChunk.getA_RWND());

                    int outboundNumber = incomingINITACKChunk.getMIS();
                    // The outbound stream count is lowered to the peer's MIS when that is smaller
                    // and never raised. For example, 16 wanted and 10 offered gives 10.
                    if (outboundNumber < _associationState.getOutboundChannels().getCount())
                    {
                        _associationState.setOutboundChannels( new SCTPChannels(outboundNumber));
                    }

                    if (_associationState.getOutboundChannels().getCount() == 0)
                    {
                        Log.error("SCTP: The number of outbound channels must be a positive value.");
                        this.setToClosedOnFailure();
                    }
                    else
                    {
                        if
                        (   incomingINITACKChunk.getAuthenticatedChunksParameters() != null 
                        &&  incomingINITACKChunk.getAuthenticatedChunksParameters().getSCTPAuthenticatedChunksSupportedByThisEndpoint()
                        )
                        {
                            Log.debug("Remote party supports optional SCTP authenticated chunks feature, which is not yet supported by this party. Authenticated chunks feature will be disabled in this association");
                        }
                        if
                        (   incomingINITACKChunk.getSCTPPartialReliabilityParameters() != null 
                        &&  incomingINITACKChunk.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint()
                        )
                            Log.debug("Remote party supports optional SCTP partial reliability feature, which is not yet supported by this party. Partial reliability feature will be disabled in this association");
                        if
                        (   incomingINITACKChunk.getSCTPDynamicAddressReconfigurationParameters() != null 
                        &&  incomingINITACKChunk.getSCTPDynamicAddressReconfigurationParameters().getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint()
                        ) 
                            Log.debug("Remote party supports optional SCTP address reconfiguration feature, which is not yet supported by this party. Address reconfiguration feature will be disabled in this association");

                        // Setting both values to the peer's initial TSN minus one makes the first
                        // DATA chunk, which carries the initial TSN, the next expected one. For
                        // example, initial TSN 500 gives 499 as the cumulative ACK.
                        _associationState.setGreatestReceivedTSN(SCTPAuxilary.decrementTSN(incomingINITACKChunk.getITSN()));
                        _associationState.setGreatestCumulativeTSNReceived(_associationState.getGreatestReceivedTSN());
                        _associationState.setState(3);
                        // Refills the retry budget for the COOKIE_ECHO timer.
                        _associationState.setInitRetransmitsRemaining(6000);
                        

                        if(_produceVerboseLoggingForSCTP)
                            Log.debugFormat("SCTP: sending COOKIE_ECHO at {0} and moving into the COOKIE_ECHOED state.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                        else
                            Log.debug("SCTP: sending COOKIE_ECHO and moving into the COOKIE_ECHOED state.");

                        _sendControlChunkQueue.enqueue(cookieEchoResponse);


                        SCTPGenericChunkParameter[] unrecognizedParametersChunkParameterList = incomingINITACKChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender();
                        if  ( unrecognizedParametersChunkParameterList != null   ) {
                            if (ArrayExtensions.getLength(unrecognizedParametersChunkParameterList) > 0) {
                                SCTPErrorCause[] unrecognizedParametersError = new SCTPErrorCause[1];
                                SCTPErrorCause UParametersErr = new SCTPUnrecognizedParameters(unrecognizedParametersChunkParameterList);
                                unrecognizedParametersError[0] = UParametersErr;
                                SCTPErrorChunk unrecognizedParametersErrorChunk = new SCTPErrorChunk(unrecognizedParametersError);
                                // The error is not queued directly. buildSCTPPacket bundles it
                                // with the COOKIE_ECHO when both fit, and otherwise it is queued
                                // when the COOKIE_ACK arrives.
                                _errorToCombineWithCookieEcho = unrecognizedParametersErrorChunk;
                            }
                        }
                        _associationState.setDontHaltSctpSendLoop(true);
                        __sendLock.pulse();
                    }
                }
            }    
        }
    }
    /**
     * Answers an INIT without changing the association state. It picks a new random tag and agrees
     * the stream count as the smaller of our outbound count and the peer's MIS. It packs the tags,
     * the peer's window, the peer's initial TSN minus one and that count into a state cookie made
     * with the secret key. The cookie travels inside the INIT_ACK, and respondWithCOOKIE_ACK
     * rebuilds the association from it when the peer echoes it back, so the state stays 1
     * meanwhile. A count of 0 or a cookie that cannot be made closes the association.
     */
    private void respondWithINIT_ACK(SCTPInitChunk incomingINITChunk) throws Exception {
        long ourNewVerificationTag = MathAssistant.max(1, (long)(4294967295d * LockedRandomizer.nextDouble()));
        
        long theirVerificationTag = incomingINITChunk.getInitiateTag();
        long theirARWND = incomingINITChunk.getA_RWND();
        int theirRequestedOutboundChannelCount =  incomingINITChunk.getMIS();

        int ourPreferedOutboundChannelCount = _associationState.getOutboundChannels().getCount() ;

        int requestedInboundChannels = ourPreferedOutboundChannelCount;

        if (theirRequestedOutboundChannelCount < ourPreferedOutboundChannelCount)
            requestedInboundChannels = theirRequestedOutboundChannelCount;


        if (requestedInboundChannels == 0)
        {
            Log.error("SCTP: The number of outbound channels must be a positive value."); 

            this.setToClosedOnFailure();
        }
        else
        {
            long theirTSN = incomingINITChunk.getITSN();
            if
            (   incomingINITChunk.getAuthenticatedChunksParameters() != null 
            &&  incomingINITChunk.getAuthenticatedChunksParameters().getSCTPAuthenticatedChunksSupportedByThisEndpoint()
            )
            {
                Log.debug("Remote party supports optional SCTP authenticated chunks feature, which is not yet supported by this party. Authenticated chunks feature will be disabled in this association");
            }
            if
            (   incomingINITChunk.getSCTPPartialReliabilityParameters() != null 
            &&  incomingINITChunk.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint()
            )
                Log.debug("Remote party supports optional SCTP partial reliability feature, which is not yet supported by this party. Partial reliability feature will be disabled in this association");
            if
            (   incomingINITChunk.getSCTPDynamicAddressReconfigurationParameters() != null 
            &&  incomingINITChunk.getSCTPDynamicAddressReconfigurationParameters().getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint()
            ) 
                Log.debug("Remote party supports optional SCTP address reconfiguration feature, which is not yet supported by this party. Address reconfiguration feature will be disabled in this association");

            SCTPUnrecognizedParameterChunkParameter unrecognizedParameterChunkParameter = null;
            SCTPGenericChunkParameter[] unrecognizedParametersChunkParameterList = incomingINITChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender();
            if  ( unrecognizedParametersChunkParameterList != null   ) {
                if (ArrayExtensions.getLength(unrecognizedParametersChunkParameterList) > 0)
                    unrecognizedParameterChunkParameter = new SCTPUnrecognizedParameterChunkParameter(unrecognizedParametersChunkParameterList);
            }

            SCTPStateCookie cookie = (new SCTPAssociationState(ourNewVerificationTag, theirVerificationTag, theirARWND, SCTPAuxilary.decrementTSN(theirTSN), requestedInboundChannels, _associationState.getSecretKeyForSCTPCookie())).getNewCookie();

            if(cookie == null)
            {
                Log.error("SCTP: could not prepare cookie. Shutting down.");
                this.setToClosedOnFailure();
            }
            else{
                SCTPStateCookieChunkParameter cookieChunk = new SCTPStateCookieChunkParameter(cookie);
                // Passes our new tag both in the tag position and in the initial TSN position, as
                // initiate does for the INIT.
                SCTPChunk INITACK = new SCTPInitAckChunk(ourNewVerificationTag, _associationState.getARWND(), requestedInboundChannels, _associationState.getInboundChannels().getCount(), ourNewVerificationTag, cookieChunk, null, null, unrecognizedParameterChunkParameter);
                synchronized (__sendLock) {
                    _sendControlChunkQueue.enqueue((SCTPControlChunk) INITACK);

                    if(_produceVerboseLoggingForSCTP)
                        Log.debugFormat("SCTP: Responding with INIT_ACK at {0}. Remaining in CLOSED state.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                    else
                        Log.debug("SCTP: Responding with INIT_ACK. Remaining in CLOSED state.");
                    _associationState.setDontHaltSctpSendLoop(true);
                    __sendLock.pulse();
                }
            }
        }
    }


    /**
     * Queues one message for sending. The payload must be non-empty, or an exception is thrown. It
     * is cut into DATA chunks of at most 950 bytes on consecutive TSNs, all sharing the channel's
     * current SSN and the same SendSCTPArgs. Only the first chunk has the beginning flag and only
     * the last has the ending flag. Outside state 4 nothing is queued and the args' failure
     * callback is raised instead. Example: 2000 bytes become chunks of 950, 950 and 100 bytes.
     */
    public void sendData(SendSCTPArgs sendSCTPArgs) throws Exception {
        if(sendSCTPArgs.getMessage() == null || sendSCTPArgs.getMessage().getPayload() == null || ArrayExtensions.getLength(sendSCTPArgs.getMessage().getPayload()) == 0)
            throw new Exception("SCTP payload cannot be null or empty.");
        byte[] payloadBytes = sendSCTPArgs.getMessage().getPayload();
        boolean unordered = sendSCTPArgs.getMessage().getUnordered();
        int streamIdentifier = sendSCTPArgs.getChannelIndex();
        long payloadProtocolIdentifier = sendSCTPArgs.getMessage().getPayloadType();
        synchronized (__sendLock) {
            if(_associationState.getState() == 4)
            {
                ByteCollection userData = new ByteCollection(payloadBytes);
                if(userData.getCount() > 16384)
                    Log.warn("Sending messages in excess of 16 KB over connections managed by SCTP may have adverse consequences. Consider partitioning longer messages into smaller chunks and sending these chunks separately.");

                boolean beginning = true;
                boolean end = false;
                int startingIndex = 0;

                // 950 bytes of user data keeps a single DATA chunk's payload below the 1050-byte
                // packet budget used in buildSCTPPacket.
                int dataChunkSize = MathAssistant.min(userData.getCount(), 950);
              
                while(!end)
                {
                    // The chunk is the last one when the remaining bytes equal the size about to
                    // be taken. A 950-byte message is therefore one chunk carrying both flags.
                    if(dataChunkSize == (userData.getCount() - startingIndex))
                        end = true;
                    if (_produceVerboseLoggingForSCTP)
                    Log.debugFormat("Adding a new DATA chunk with TSN {0} to the outgoing queue at {1}.", new String[]{LongExtensions.toString(_associationState.getNextTSNToSend()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
                    SCTPChannel streamOut = _associationState.getOutboundChannels().getChannel(streamIdentifier);
                    SCTPDataChunk newChunk = new SCTPDataChunk(unordered, beginning, end, _associationState.getNextTSNToSend(), streamIdentifier, streamOut.getNextSSN(), payloadProtocolIdentifier, userData.getRange(startingIndex, dataChunkSize));
                    newChunk.setSendArgs(sendSCTPArgs);
                    newChunk.setAcked(false);

                    beginning = false;
                    
                    _sendDATAQueue.add(newChunk);

                    startingIndex += dataChunkSize;     // increment start byte by the size of the last read chunk (trivial the first time around)
                    dataChunkSize = MathAssistant.min(userData.getCount() - startingIndex, 950);
                    
                    _associationState.setNextTSNToSend(SCTPAuxilary.incrementTSN(_associationState.getNextTSNToSend()));
                }

                if (!unordered)     //  not ordered messages do not get an ssn.
                {    
                    // All fragments of this message used the same SSN. The channel's counter
                    // advances once per ordered message.
                    SCTPChannel streamOut = _associationState.getOutboundChannels().getChannel(streamIdentifier);
                    streamOut.setNextSSN(SCTPAuxilary.incrementSSN(streamOut.getNextSSN()));
                }
                // Tells the send loop there is unsent data even when no SACK is pending.
                _newDATAAvailable = true;
                _associationState.setDontHaltSctpSendLoop(true);
                __sendLock.pulse();
            }
            else
            {
                sendSCTPArgs.raiseFailure(null, null, new Exception("SCTP: Communication is only allowed in the Established state."));
                _associationState.setDontHaltSctpSendLoop(true);
                __sendLock.pulse();
            }
        }
    }

    /**
     * Hands the serialized packet to the component for DTLS encryption and sending. With no
     * component it throws, unless close() has started, in which case the packet is dropped.
     */
    private void sendSCTP(SCTPPacket packet) throws Exception {
        if (getComponent() != null) {
            if (_produceVerboseLoggingForSCTP)
            Log.debugFormat("SCTP Manager passing an SCTP packet to Ice Component to encrypt and send to peer at {0}", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())});
            getComponent().encryptAndSendWithDTLS(packet.getBytes());
        }
        else if (!_shutdownInitated) {
            throw new Exception("Component not available");
        }
    }

    /**
     * Moves to state 4 and invokes the success callback. Both callers hold __sendLock, so the
     * callback runs under it.
     */
    private void setAssociationEstablished()
    {
        if (_produceVerboseLoggingForSCTP)
        Log.debugFormat("SCTP: Moving into the ESTABLISHED state at {0}.", new String[]{LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds())}); 
        else
        Log.debug("SCTP: Moving into the ESTABLISHED state."); 
        _associationState.setState(4);
        if (_associationState.getOnAssociationInitiationSuccess() != null)
        {
            EmptyAction action = (EmptyAction)_associationState.getOnAssociationInitiationSuccess();
            action.invoke();
        }
    }

    /**
     * close() sets this to null, after which sendSCTP drops packets.
     */
    public void setComponent(ICEComponent value) {
        _component = value;
    }
    private ICEComponent _component;

    /**
     * Receives each reassembled message together with the stream identifier of its chunks.
     */
    void setOnSCTPMessage(DoubleAction<SCTPMessage,Integer> value) {
        _onSCTPMessage = value;
    }
    private DoubleAction<SCTPMessage,Integer> _onSCTPMessage;

    /**
     * Closes the association, resets its state and invokes the initiation-failure callback.
     * Because close() also clears _active and detaches the component, the send loop exits and
     * packets it still builds are dropped by sendSCTP.
     */
    private void setToClosedOnFailure()
    {
        Log.debug("SCTP: Failure occurred. Proceeding to Close the SCTP Association."); 
        this.close();
        _associationState.resetAssociationState();
        if (_associationState.getOnAssociationInitiationFailure() != null)
        {
            EmptyAction action = (EmptyAction)_associationState.getOnAssociationInitiationFailure();
            action.invoke();
        }
    }

    /**
     * Maps an index of the SACK slot array back to its TSN. Without wrap-around it is firstTSN +
     * index. With wrap-around, sums past 4294967295 restart at zero. For example, firstTSN
     * 4294967294 and index 3 give 4294967297 - 4294967295 - 1 = 1.
     */
    private long translateIndextoTSN(int index, boolean wrapped8bits, long firstTSN)
    {
        if (!wrapped8bits) return (long)index + firstTSN;
        if (index + firstTSN <= 4294967295L) return index + firstTSN;
        return index + firstTSN - 4294967295L - 1;
    }


    private boolean _produceVerboseLoggingForSCTP = false;
    private int _numberOfPacketsSentSinceLastProcessorYield;
    /**
     * Recomputed on each send-loop pass. While true, buildSCTPPacket also resends chunks that were
     * already transmitted.
     */
    private boolean _dataRetransmissionMode;
    /**
     * Set by sendData and by SACK processing when unsent chunks are found. Cleared after each
     * pass's send decision.
     */
    private boolean _newDATAAvailable;

    /**
     * Held by the API methods, the incoming path, the timer threads and the send loop when they
     * touch the send and control queues or the association state. pulse wakes the loop from halt.
     */
    private ManagedCondition __sendLock = new ManagedCondition();

    private ManagedThread _outgoingQueueThread = null;

    /**
     * An ERROR chunk saved by respondWithCOOKIE_ECHO to go out with or after the COOKIE_ECHO. Null
     * when none is pending.
     */
    private SCTPErrorChunk _errorToCombineWithCookieEcho;

    /**
     * Cursor into the send queue shared by the send loop and buildSCTPPacket. It becomes null once
     * the walk passes the last chunk.
     */
    private SCTPDataChunk _nextDataChunkToBeExaminedForSending;


    private SCTPAssociationState _associationState;
    private SCTPDataQueue _sendDATAQueue = new SCTPDataQueue();
    private SCTPSendControlChunkQueue _sendControlChunkQueue = new SCTPSendControlChunkQueue();
    /**
     * Holds received DATA chunks until their messages are raised and they are removed from the
     * front of the range.
     */
    private SCTPDataQueue _receiveDATAQueue = new SCTPDataQueue();
    
    /**
     * Timeout action of the control chunk in the packet being built. It is reset at the start of
     * every buildSCTPPacket call.
     */
    private  SingleAction<ManagedThread>  _controlChunkTimeoutThread;
    /**
     * When true, this side answers incoming INIT chunks. Otherwise they are logged and ignored.
     */
    boolean _sctpIsServer;

    /**
     * Set by close() so that sendSCTP drops packets instead of throwing once the component is
     * gone.
     */
    private boolean _shutdownInitated = false;
    /**
     * True while the send loop should keep running. open() sets it and close() clears it, both
     * under __sendLock.
     */
    private boolean _active = false;

}

/*
 * Runs ICE connectivity checks on a background thread. Each loop iteration takes the next waiting
 * candidate pair from an injected supplier, marks it InProgress and sends a STUN binding request
 * for it; when the local candidate is relayed, it first asks for a TURN permission. Results arrive
 * through callbacks on the request args, which carry the pair under a shared dynamic-value key. A
 * failure either retries with a higher attempt number or marks the pair Failed. A success
 * validates the response, may learn a peer-reflexive candidate, records a valid pair and, once a
 * pair is nominated, invokes the injected conclude action.
 */
package fm.icelink;

import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Global;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

/**
 * The role, keep-alive interval, pair supplier and conclude action are fixed at construction and
 * are read both by the loop thread and by the STUN callbacks.
 */
class ICECheckThread
{

    /**
     * Private variables.
     */

    private ManagedThread _thread;
    /**
     * Key under which the candidate pair is attached to request and permission args, so each
     * callback can recover the pair it belongs to; every callback removes it after reading.
     */
    private String _candidatePairKey = "fm.icelink.checkthread.candidatepair";
    /**
     * Guards the check-and-set of _running and _stopped in start and stop so that the two cannot
     * interleave.
     */
    private Object _runningLock = new Object();
    /**
     * Read by the loop on every iteration and by sendRequestBeforeSend; volatile so that a stop on
     * another thread becomes visible there without taking the lock.
     */
    private volatile boolean _running = false;
    /**
     * Once true it stays true, which turns start into a no-op for the rest of this instance's
     * life.
     */
    private volatile boolean _stopped = false;

    /**
     * Injected dependencies.
     */

    private ICEAgentRole _role;
    /**
     * Copied onto each new valid pair built in sendRequestSuccess.
     */
    private int _keepAliveInterval;
    /**
     * Called once per loop iteration; a null result means nothing is waiting, and that iteration
     * only sleeps.
     */
    private EmptyFunction<ICECandidatePair> _getWaitingCandidatePair;
    /**
     * Invoked after a pair is nominated, to stop further candidate pair processing.
     */
    private EmptyAction _concludeProcessing;

    /**
     * Private methods.
     */

    private void checkCandidatePair(ICECandidatePair candidatePair, final int attempt) throws Exception
    {

        // create STUN request and send.
        final STUNBindingRequest request = candidatePair.createBindingRequest();

        // a relayed candidate has an associated server address.
        TransportAddress serverAddress = null;
        // A relayed local candidate must send through its TURN server, so that server's address is
        // passed as the relay; for every other candidate type the relay stays null.
        if (candidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate) {
            serverAddress = ((ICEUdpRelayedCandidate)candidatePair.getLocalCandidate()).getServerAddress();
        }

        // create check args.
        final ICECheckThread checkThread = this;
        ICESendRequestArgs args = new ICESendRequestArgs(request, candidatePair.getRemoteCandidate());
        // Fresh checks and checks sent after a permission start at attempt 0, while retries from
        // sendRequestFailure come back through here with the attempt raised by one; the args carry
        // 7 as the attempt limit.
        args.setAttempt(attempt);
        args.setMaxAttempts(7);
        args.setTurnRelay(serverAddress);
        // Checked just before the request goes out, so a request issued before stop is cancelled
        // if the thread has stopped by then.
        args.setOnBeforeSend(new SingleAction<ICESendRequestBeforeSendArgs> () { public void invoke(ICESendRequestBeforeSendArgs e) {
            try { checkThread.sendRequestBeforeSend(e); } catch (Exception ex) {}
        } });

        args.setOnFailure(new SingleAction<ICESendRequestFailureArgs> () { public void invoke(ICESendRequestFailureArgs e) {
            try { checkThread.sendRequestFailure(e); } catch (Exception ex) {}
        } });

        args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs> () { public void invoke(ICESendRequestSuccessArgs e) {
            try { checkThread.sendRequestSuccess(e); } catch (Exception ex) {}
        } });
        ICESendRequestArgs sendRequestArgs = args;

        // attach candidate pair to eventargs.
        sendRequestArgs.setDynamicValue(
            _candidatePairKey,
            candidatePair);

        // send check.
        ((ICEUdpCandidate)candidatePair.getLocalCandidate()).getMessageBroker().sendRequest(
            sendRequestArgs);

    }

    /**
     * Called when the TURN permission for a relayed pair could not be created; the pair is marked
     * Failed without any STUN check having been sent for it.
     */
    private void createPermissionFailure(ICECreatePermissionFailureArgs e) {

        // retrieve candidate pair.
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(_candidatePairKey);
        e.unsetDynamicValue(_candidatePairKey);

        if (Log.getIsWarnEnabled()) {
            Log.warnFormat(
                "Check failed from {0} to {1} for {2} stream - could not create permission. {3}", 
                new String[] {
                    candidatePair.getLocalCandidate().toString(),
                    candidatePair.getRemoteCandidate().toString(),
                    candidatePair.getLocalCandidate().getSdpMediaType(),
                    e.getException().getMessage() });
        }

        // set the state of the candidate pair.
        candidatePair.setState(ICECandidatePairState.Failed);

    }

    /**
     * Once the TURN server has accepted the permission, the actual connectivity check for the pair
     * is sent, starting at attempt 0.
     */
    private void createPermissionSuccess(ICECreatePermissionSuccessArgs e) throws Exception {

        // retrieve candidate pair.
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(_candidatePairKey);
        e.unsetDynamicValue(_candidatePairKey);

        // send check.
        checkCandidatePair(
            candidatePair,
            0);

    }

    /**
     * True from start until stop; it does not tell whether the loop thread has already exited.
     */
    public boolean getIsRunning() {
        return _running;
    }

    /**
     * Only stores the dependencies; no thread exists until start is called.
     */
    public ICECheckThread(
        ICEAgentRole role,
        int keepAliveInterval,
        EmptyFunction<ICECandidatePair> getWaitingCandidatePair,
        EmptyAction concludeProcessing)
    {
        _role = role;
        _keepAliveInterval = keepAliveInterval;
        _getWaitingCandidatePair = getWaitingCandidatePair;
        _concludeProcessing = concludeProcessing;
    }

    /**
     * Runs on the managed thread until _running becomes false. Each iteration handles at most one
     * pair, and the sleep at the end also runs when no pair was waiting, which keeps an idle loop
     * from spinning.
     */
    private void loop(ManagedThread thread) throws Exception
    {
        
        while (_running)
        {

            // indicate that the loop is starting.
            thread.loopBegin();

            // get the next waiting candidate pair.
            ICECandidatePair pair = _getWaitingCandidatePair.invoke();            
            // The pair is set to InProgress before any network work, so its state already shows a
            // running check by the time any callback fires.
            if (pair != null) {

                // set state of pair to in progress.
                pair.setState(ICECandidatePairState.InProgress);

                // check if we need to first create a permission.
                try {
                // A relayed local candidate needs a TURN permission for the remote address first.
                // The check itself is then sent from createPermissionSuccess, so this branch only
                // starts the permission request.
                if (pair.getLocalCandidate() instanceof ICEUdpRelayedCandidate) {

                    ICEUdpRelayedCandidate localCandidate = (ICEUdpRelayedCandidate)pair.getLocalCandidate();

                    // create permission args.
                    final ICECheckThread checkThread = this;
                    ICECreatePermissionArgs args = new ICECreatePermissionArgs(pair.getRemoteCandidate());
                    args.setOnSuccess(new SingleAction<ICECreatePermissionSuccessArgs> () { public void invoke(ICECreatePermissionSuccessArgs e) {
                        try { checkThread.createPermissionSuccess(e); } catch (Exception ex) {}
                    } });
                    
                    args.setOnFailure(new SingleAction<ICECreatePermissionFailureArgs> () { public void invoke(ICECreatePermissionFailureArgs e) {
                        try { checkThread.createPermissionFailure(e); } catch (Exception ex) {}
                    } });
                    ICECreatePermissionArgs createPermissionArgs = args;

                    // attach candidate pair to args.
                    createPermissionArgs.setDynamicValue(
                        _candidatePairKey,
                        pair);

                        // create permission.
                    localCandidate.createPermission(createPermissionArgs);

                }
                else {
                    
                    // Non-relayed local candidates are checked directly, starting at attempt 0.
                    checkCandidatePair(
                        pair, 0);

                }
                } catch (Exception ex) {
                    if (Log.getIsWarnEnabled()) {
                        Log.warnFormat(
                            "Check failed from {0} to {1} for {2} stream. {3}",
                            new String[] {
                                pair.getLocalCandidate().toString(),
                                pair.getRemoteCandidate().toString(),
                                pair.getLocalCandidate().getSdpMediaType(),
                                ex.getMessage() });
                    }
                    // An exception thrown while starting the permission or the check fails only
                    // this pair; the loop goes on to the next one.
                    pair.setState(ICECandidatePairState.Failed);
                }

            }

            // allow other threads to process.
            ManagedThread.sleep(20);

            // indicate that the loop is ending.
            thread.loopEnd();

        }
    }

    /**
     * Cancels the outgoing request once the thread is no longer running and detaches the pair from
     * the args; while running it leaves the request untouched.
     */
    private void sendRequestBeforeSend(ICESendRequestBeforeSendArgs e) {

        // cancel the send operation if appropriate.
        if (!_running) {
            e.unsetDynamicValue(_candidatePairKey);
            e.setCancel(true);
        }
    }

    /**
     * Decides between retrying and failing after a check request fails. Only a STUN exception
     * whose code is in the retry list resends the check; anything else marks the pair Failed.
     */
    private void sendRequestFailure(ICESendRequestFailureArgs e) throws Exception
    {

        // get candidate pair.
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(_candidatePairKey);
        e.unsetDynamicValue(_candidatePairKey);

        // if it's a STUN exception, check the error code.
        if (e.getException() instanceof STUNException) {

            // A STUNUnknownErrorCodeException carries its raw code itself; for any other STUN
            // exception the code is looked up from the exception's class.
            int errorCode;
            if (e.getException() instanceof STUNUnknownErrorCodeException) {
                errorCode = ((STUNUnknownErrorCodeException)e.getException()).getErrorCode();
            }
            else {
                errorCode = STUNException.getCode(e.getException().getClass());
            }

            // Only these five codes lead to a retry. For example, code 431 on attempt 2 resends
            // the check with attempt 3, while any other code, or a non-STUN exception, falls
            // through and fails the pair.
            if (errorCode == 401 ||
                errorCode == 430 ||
                errorCode == 431 ||
                errorCode == 432 ||
                errorCode == 500) {
                
                Log.debugFormat(
                    "Retrying check from {0} to {1} for {2} stream. {3}",
                    new String[] {
                        candidatePair.getLocalCandidate().toString(),
                        candidatePair.getRemoteCandidate().toString(),
                        candidatePair.getLocalCandidate().getSdpMediaType(),
                        e.getException().getMessage() });
                
                // retry the check.
                checkCandidatePair(
                    candidatePair,
                    e.getAttempt() + 1);

                // Returning here leaves the pair InProgress while the retry is outstanding.
                return;

            }

        }
        
        // check failed, stop sending checks for this candidate pair.
        candidatePair.setState(ICECandidatePairState.Failed);

    }

    /**
     * Checks a successful response step by step and fails the pair at the first problem: wrong
     * source address, missing or invalid message integrity, missing XOR-mapped address, or a
     * private mapped address on a relayed check. Only after all of these pass is a valid pair
     * recorded and nomination considered.
     */
    private void sendRequestSuccess(ICESendRequestSuccessArgs e) throws Exception
    {

        // get candidate pair.
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(_candidatePairKey);
        e.unsetDynamicValue(_candidatePairKey);

        // were packets discarded?
        if (e.getDiscardedPacketCount() > 0) {

            // Discarded packets are only logged; they do not change the outcome of the check.
            if (Log.getIsWarnEnabled()) {

                Log.warnFormat(
                    "{0} packets discarded from {1} to {2} for {3} stream.",
                    new String[] {
                        IntegerExtensions.toString(Integer.valueOf(e.getDiscardedPacketCount())),
                        candidatePair.getRemoteCandidate().toString(),
                        candidatePair.getLocalCandidate().toString(),
                        candidatePair.getLocalCandidate().getSdpMediaType() });

            }

        }

        // verify that the IP address and port that the message was received from was the one expected.
        if (!Global.equals(e.getRemoteAddress().getIPAddress(), candidatePair.getRemoteCandidate().getIPAddress()) ||
            e.getRemoteAddress().getPort() != candidatePair.getRemoteCandidate().getPort()) {
            
            // A response from any address other than the remote candidate's fails the pair, for
            // example one from the right IP but a different port.
            candidatePair.setState(ICECandidatePairState.Failed);
            return;

        }

        // verify the message integrity.
        STUNMessageIntegrityAttribute messageIntegrity = e.getResponse().getMessageIntegrity();
        if (messageIntegrity == null) {
            if (Log.getIsDebugEnabled()) {

                Log.debugFormat(
                    "Check discarded from {0} to {1} for {2} stream. Message integrity not found.",
                    new String[] {
                        candidatePair.getLocalCandidate().toString(),
                        candidatePair.getRemoteCandidate().toString(),
                        candidatePair.getLocalCandidate().getSdpMediaType() });

            }
            candidatePair.setState(ICECandidatePairState.Failed);
            return;
        }

        // Integrity is verified with a short-term key built from the remote candidate's password,
        // so a response signed with any other password fails the pair.
        if (!messageIntegrity.isValid(STUN.createShortTermKey(candidatePair.getRemoteCandidate().getPassword()))) {
            if (Log.getIsDebugEnabled()) {

                Log.debugFormat(
                    "Check discarded from {0} to {1} for {2} stream. Message integrity check failed.",
                    new String[] {
                        candidatePair.getLocalCandidate().toString(),
                        candidatePair.getRemoteCandidate().toString(),
                        candidatePair.getLocalCandidate().getSdpMediaType() });

            }
            candidatePair.setState(ICECandidatePairState.Failed);
            return;
        }

        // retrieve XOR-mapped address from response.
        STUNXorMappedAddressAttribute xorMappedAddress = e.getResponse().getXorMappedAddress();

        if (xorMappedAddress == null) {
            if (Log.getIsDebugEnabled()) {

                Log.debugFormat(
                    "Check discarded from {0} to {1} for {2} stream. XOR-mapped address not found.",
                    new String[] {
                        candidatePair.getLocalCandidate().toString(),
                        candidatePair.getRemoteCandidate().toString(),
                        candidatePair.getLocalCandidate().getSdpMediaType() });

            }
            candidatePair.setState(ICECandidatePairState.Failed);
            return;
        }

        // check if this is a peer-reflexive candidate or not.
        ICECandidate localCandidate = (ICECandidate)candidatePair.getLocalCandidate().getFindMatchingLocalCandidate().invoke(
            xorMappedAddress.getIPAddress(),
            xorMappedAddress.getPort());

        // No local candidate matches the address the remote side saw, so that mapped address is
        // treated as a new peer-reflexive local candidate.
        if (localCandidate == null) {

            // When the check went through a relay and the mapped address is private, the pair is
            // failed instead of learning a candidate from that address.
            if (TransportAddress.isPrivate(xorMappedAddress.getIPAddress()) && e.getRelayed()) {

                if (Log.getIsWarnEnabled()) {

                    Log.warnFormat(
                        "Check discarded from {0} to {1} for {2} stream. Potential peer-reflexive candidate had a private XOR-mapped IP address. (Is the TURN server on the same network as the remote client?)",
                        new String[] {
                            candidatePair.getLocalCandidate().toString(),
                            candidatePair.getRemoteCandidate().toString(),
                            candidatePair.getLocalCandidate().getSdpMediaType() });

                }
                candidatePair.setState(ICECandidatePairState.Failed);
                return;
            }

            // add peer reflexive local candidate.
            ICEUdpCandidate baseCandidate = (ICEUdpCandidate)candidatePair.getLocalCandidate();
            // The learned candidate takes the checked pair's local candidate as its base and
            // copies its component, media type, stream index, cname, username and password from
            // it.
            ICEUdpPeerReflexiveCandidate candidate = new ICEUdpPeerReflexiveCandidate(
                xorMappedAddress.getIPAddress(),
                xorMappedAddress.getPort(),
                baseCandidate.getComponentId(),
                baseCandidate.getSdpMediaType(),
                baseCandidate.getMediaStreamIndex(),
                baseCandidate);

            // set cname, username, password, and priority.
            candidate.setCname(
                baseCandidate.getCname());
            candidate.setUsername(
                baseCandidate.getUsername());
            candidate.setPassword(
                baseCandidate.getPassword());
            // Its priority is the value carried in the check request, not a newly computed one.
            candidate.setPriority(e.getRequest().getPriority().getPriority());

            // notify listeners.
            candidatePair.getLocalCandidate().raiseLearnedCandidate(candidate);

            if (Log.getIsDebugEnabled()) {

                Log.debugFormat(
                    "Learned new local peer reflexive candidate {0} for {1} stream.",
                    new String[] {
                        candidate.toString(),
                        candidatePair.getLocalCandidate().getSdpMediaType() });

            }

            // use newly created local peer reflexive candidate.
            localCandidate = candidate;

        }

        // create valid pair.
        ICECandidatePair p = new ICECandidatePair(localCandidate, candidatePair.getRemoteCandidate());
        // The valid pair pairs the matched or learned local candidate with the remote one, so it
        // can differ from the pair that was checked.
        p.setKeepAliveInterval(
            _keepAliveInterval);

        // try finding existing valid pair.
        ICECandidatePair matchingPair = (ICECandidatePair)candidatePair.getLocalCandidate().getFindMatchingCandidatePair().invoke(p);
        // An already known matching pair is reused with its existing priority; only a new pair
        // gets a priority assigned for the current role.
        if (matchingPair != null) {
            p = matchingPair;
        }
        else {

            // assign pair priority.
            p.assignPriority(_role);

        }
        // The valid pair, not the checked one, is marked valid and possibly nominated; the checked
        // pair only records it and moves to Succeeded.
        p.setValid(true);

        // raise valid pair event.
        candidatePair.getLocalCandidate().getOnValidPairFound().invoke(p);            
        // record the valid pair.
        candidatePair.setValidPair(p);

        // the in-progress pair had succeeded.
        candidatePair.setState(ICECandidatePairState.Succeeded);

        // if we are the controlling agent, and we've sent a nomination request, then we
        // should assume that this candidate pair is active once the success response is
        // received. if we are the controlled agent, we should make the same assumption
        // if we received a nomination request for this candidate pair.
        if (Global.equals(_role, ICEAgentRole.Controlling) &&
            e.getRequest().getUseCandidate() != null) {

            p.setNominated(true);

            // raise a nominated candidate pair found event.
            p.getLocalCandidate().getOnNominatedPairFound().invoke();

            // stop processing candidate pairs.
            _concludeProcessing.invoke();

        }
        else if (Global.equals(_role, ICEAgentRole.Controlled) &&
            candidatePair.getUseCandidateReceived()) {
            
            p.setNominated(true);

            // raise a nominated candidate pair found event.
            p.getLocalCandidate().getOnNominatedPairFound().invoke();

            // stop processing candidate pairs.
            _concludeProcessing.invoke();

        }

    }

    /**
     * Start.
     */

    public void start() throws Exception
    {

        // The test and the flag change happen under one lock, so two concurrent start calls cannot
        // both create a thread, and a start racing a stop cannot run after it.
        synchronized(_runningLock) {

            // check if activatable.
            if (_stopped || _running) {
                // Returns quietly when already running, or when stop has ever been called.
                return;
            }

            _running = true;

        }

        final ICECheckThread checkThread = this;
        _thread = new ManagedThread(new SingleAction<ManagedThread> () { public void invoke(ManagedThread t) {
            try { checkThread.loop(t); } catch (Exception ex) {}
        } });
        _thread.setIsBackground(true);

        _thread.start();

    }

    /**
     * Public methods.
     */

    public void stop()
    {
        // Only clears the flags; the loop sees _running as false at its next check and exits, and
        // this method does not wait for that. Setting _stopped blocks any later start.
        synchronized (_runningLock) {

            _stopped = true;
            _running = false;

        }
    }
}

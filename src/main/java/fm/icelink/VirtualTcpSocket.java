/*
 * A TCP socket that takes an address in VirtualAdapter's in-process TCP table but never gets a
 * peer. bind reserves the address; acceptAsync and receiveAsync only park their args in a pending
 * list, and send always throws. close is the one place where parked work finishes: under the lock
 * it marks the socket closed and swaps out the list, then, outside the lock, frees the address and
 * fails each parked accept or receive, calling its failure callback and then its complete
 * callback. After close, new accepts and receives throw instead of being parked.
 */
package fm.icelink;

import fm.Dynamic;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpSendArgs;
import fm.TcpSendFailureArgs;

import java.util.ArrayList;

/**
 * A TCP socket on a VirtualAdapter. Nothing in the library connects a virtual TCP socket (TCP
 * relaying runs on real sockets only), so a bound one just listens: accepts and receives stay
 * pending until the socket closes and then fail, and sends fail as not connected.
 */
public class VirtualTcpSocket
{
    private VirtualAdapter _adapter;
    private String _localIPAddress;
    private int _localPort;
    private boolean _closed;
    /**
     * Accept and receive args waiting for close, in call order; guarded by this socket's lock and
     * replaced by an empty list when close takes it.
     */
    private ArrayList<Dynamic> _pending = new ArrayList<Dynamic>();

    public VirtualTcpSocket(VirtualAdapter adapter)
    {
        _adapter = adapter;
    }

    public void bind(String ipAddress, int port) throws Exception
    {
        // VirtualAdapter.bind turns port 0 into the first free port from 49152, so _localPort
        // holds the real port; if the address is taken it throws before either field is set.
        _localPort = VirtualAdapter.bind(this, ipAddress, port);
        _localIPAddress = ipAddress;
    }

    /**
     * Synchronized so a caller on another thread sees the _closed written under the lock in close.
     */
    public synchronized boolean getIsClosed()
    {
        return _closed;
    }

    public String getLocalIPAddress()
    {
        return _localIPAddress;
    }

    public int getLocalPort()
    {
        return _localPort;
    }

    /**
     * The socket never has a peer, so the remote address is always null and the remote port 0.
     */
    public String getRemoteIPAddress()
    {
        return null;
    }

    public int getRemotePort()
    {
        return 0;
    }

    public void acceptAsync(TcpAcceptArgs args) throws Exception
    {
        addPending(args);
    }

    public void receiveAsync(TcpReceiveArgs args) throws Exception
    {
        addPending(args);
    }

    public void send(byte[] buffer) throws Exception
    {
        // Always throws; the message only tells a closed socket apart from an open one that never
        // connected.
        throw new Exception(getIsClosed() ? "Socket is closed." : "Socket is not connected.");
    }

    /**
     * The exception from send becomes the failure callback; with no failure callback set, the
     * failure goes unreported.
     */
    public void sendAsync(TcpSendArgs args)
    {
        try
        {
            send(args.getBuffer());
        }
        catch (Exception ex)
        {
            if (args.getOnFailure() != null)
            {
                TcpSendFailureArgs failure = new TcpSendFailureArgs();
                TcpOutputArgsExtensions.setVirtualSocket(failure, this);
                failure.setException(ex);
                failure.setState(args.getState());
                args.getOnFailure().invoke(failure);
            }
        }
    }

    /**
     * The check and the add share the lock with close, so no args can slip in after close has
     * taken the list and then never get an answer.
     */
    private synchronized void addPending(Dynamic args) throws Exception
    {
        if (_closed)
        {
            throw new Exception("Socket is closed.");
        }
        _pending.add(args);
    }

    public void close()
    {
        ArrayList<Dynamic> pending;
        synchronized (this)
        {
            if (_closed)
            {
                return;
            }
            _closed = true;
            pending = _pending;
            // The list is taken inside the lock but answered outside it, so callbacks run without
            // this socket's lock held.
            _pending = new ArrayList<Dynamic>();
        }
        // VirtualAdapter.unbind removes the entry only if it still maps to this socket, so it
        // removes nothing unless this socket holds that key.
        VirtualAdapter.unbind(this, _localIPAddress, _localPort);
        Exception closed = new Exception("Socket is closed.");
        for (Dynamic args : pending)
        {
            // Only acceptAsync and receiveAsync add to the list, so any args that are not accept
            // args are receive args.
            if (args instanceof TcpAcceptArgs)
            {
                TcpAcceptArgs acceptArgs = (TcpAcceptArgs)args;
                TcpAcceptFailureArgs failure = new TcpAcceptFailureArgs();
                TcpOutputArgsExtensions.setVirtualSocket(failure, this);
                failure.setException(closed);
                failure.setState(acceptArgs.getState());
                TcpAcceptCompleteArgs complete = new TcpAcceptCompleteArgs();
                TcpOutputArgsExtensions.setVirtualSocket(complete, this);
                complete.setState(acceptArgs.getState());
                // Each parked operation gets failure first, then complete, each only when that
                // callback is set.
                if (acceptArgs.getOnFailure() != null)
                {
                    acceptArgs.getOnFailure().invoke(failure);
                }
                if (acceptArgs.getOnComplete() != null)
                {
                    acceptArgs.getOnComplete().invoke(complete);
                }
            }
            else
            {
                TcpReceiveArgs receiveArgs = (TcpReceiveArgs)args;
                TcpReceiveFailureArgs failure = new TcpReceiveFailureArgs();
                TcpOutputArgsExtensions.setVirtualSocket(failure, this);
                failure.setException(closed);
                failure.setState(receiveArgs.getState());
                TcpReceiveCompleteArgs complete = new TcpReceiveCompleteArgs();
                TcpOutputArgsExtensions.setVirtualSocket(complete, this);
                complete.setState(receiveArgs.getState());
                if (receiveArgs.getOnFailure() != null)
                {
                    receiveArgs.getOnFailure().invoke(failure);
                }
                if (receiveArgs.getOnComplete() != null)
                {
                    receiveArgs.getOnComplete().invoke(complete);
                }
            }
        }
    }
}

/*
 * Carries datagrams between virtual UDP sockets inside the process. send looks the destination up
 * in VirtualAdapter's UDP table and puts a copy of the bytes, with the sender's address and port,
 * on the target's queue. receiveAsync schedules a receive on the socket's single daemon thread,
 * which blocks on that queue and reports through the args' callbacks; with one thread, receives
 * are served one at a time in call order. close marks the socket closed, shuts the executor down,
 * unbinds, and queues the Closed marker to wake a blocked receive.
 */
package fm.icelink;

import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

/**
 * A UDP socket on a VirtualAdapter. A send hands the datagram to the virtual socket bound to the
 * destination address, or drops it when there is none, as UDP would. Receives run on a thread of
 * the socket and report through the callbacks of their args; the args carry this socket as their
 * virtual socket (VirtualUdpSocketExtensions), their real socket is null.
 */
public class VirtualUdpSocket
{
    /**
     * Compared by identity only; send always queues three-element arrays, so this empty array
     * can't be taken for a datagram.
     */
    private static final Object[] Closed = new Object[0];

    private VirtualAdapter _adapter;
    private String _localIPAddress;
    private int _localPort;
    /**
     * Volatile because send and receive read it without the lock, on other threads than close.
     */
    private volatile boolean _closed;
    /**
     * Each entry is {copied bytes, sender IP address, sender port as Integer}, or the Closed
     * marker.
     */
    private LinkedBlockingQueue<Object[]> _datagrams = new LinkedBlockingQueue<Object[]>();
    /**
     * Created on the first receiveAsync, so a socket that only sends never starts a thread.
     */
    private ExecutorService _receiver;

    public VirtualUdpSocket(VirtualAdapter adapter)
    {
        _adapter = adapter;
    }

    public void bind(String ipAddress, int port) throws Exception
    {
        // Port 0 becomes the first free port from 49152; a taken address throws before the fields
        // are set.
        _localPort = VirtualAdapter.bind(this, ipAddress, port);
        _localIPAddress = ipAddress;
    }

    public boolean getIsClosed()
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

    public int send(byte[] buffer, String ipAddress, int port) throws Exception
    {
        if (_closed)
        {
            throw new Exception("Socket is closed.");
        }
        VirtualUdpSocket target = VirtualAdapter.getUdpSocket(ipAddress, port);
        if (target != null && !target.getIsClosed())
        {
            // The bytes are cloned, so later changes to the caller's array don't change what the
            // receiver gets.
            target._datagrams.offer(new Object[] { buffer.clone(), _localIPAddress, _localPort });
        }
        // Returns the full length even when the datagram is dropped because no open socket holds
        // the destination.
        return buffer.length;
    }

    public void sendAsync(UdpSendArgs args)
    {
        try
        {
            send(args.getBuffer(), args.getIPAddress(), args.getPort());
        }
        catch (Exception ex)
        {
            if (args.getOnFailure() != null)
            {
                UdpSendFailureArgs failure = new UdpSendFailureArgs();
                VirtualUdpSocketExtensions.setVirtualSocket(failure, this);
                failure.setException(ex);
                failure.setState(args.getState());
                args.getOnFailure().invoke(failure);
            }
            // Returning here keeps a failed send from also reporting success.
            return;
        }
        if (args.getOnSuccess() != null)
        {
            UdpSendSuccessArgs success = new UdpSendSuccessArgs();
            VirtualUdpSocketExtensions.setVirtualSocket(success, this);
            success.setState(args.getState());
            args.getOnSuccess().invoke(success);
        }
    }

    /**
     * Waits on a thread of the socket for the next datagram, then calls the success (or, once the
     * socket is closed, the failure) callback and the complete callback.
     */
    public void receiveAsync(final UdpReceiveArgs args) throws Exception
    {
        final VirtualUdpSocket socket = this;
        // close shuts the executor down under the same lock, so the closed check and execute can't
        // interleave with it, and execute never meets a shut-down executor.
        synchronized (this)
        {
            if (_closed)
            {
                throw new Exception("Socket is closed.");
            }
            if (_receiver == null)
            {
                _receiver = Executors.newSingleThreadExecutor(new ThreadFactory()
                {
                    public Thread newThread(Runnable runnable)
                    {
                        Thread thread = new Thread(runnable, "fm.icelink.VirtualUdpSocket");
                        // Daemon, so a receive left waiting doesn't keep the process alive.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
            _receiver.execute(new Runnable()
            {
                public void run()
                {
                    socket.receive(args);
                }
            });
        }
    }

    private void receive(UdpReceiveArgs args)
    {
        Object[] datagram = Closed;
        try
        {
            // A receive whose turn comes after close fails at once, without taking from the queue,
            // even if datagrams remain.
            if (!_closed)
            {
                datagram = _datagrams.take();
            }
        }
        catch (InterruptedException ex)
        {
        }
        // Identity check: both a closed socket and an interrupted wait leave the marker in place
        // and report failure.
        if (datagram == Closed)
        {
            UdpReceiveFailureArgs failure = new UdpReceiveFailureArgs();
            VirtualUdpSocketExtensions.setVirtualSocket(failure, this);
            failure.setException(new Exception("Socket is closed."));
            failure.setState(args.getState());
            if (args.getOnFailure() != null)
            {
                args.getOnFailure().invoke(failure);
            }
        }
        else
        {
            UdpReceiveSuccessArgs success = new UdpReceiveSuccessArgs();
            VirtualUdpSocketExtensions.setVirtualSocket(success, this);
            success.setBuffer((byte[])datagram[0]);
            success.setRemoteIPAddress((String)datagram[1]);
            success.setRemotePort((Integer)datagram[2]);
            success.setState(args.getState());
            if (args.getOnSuccess() != null)
            {
                args.getOnSuccess().invoke(success);
            }
        }
        // Complete is raised after either outcome, once per receive.
        UdpReceiveCompleteArgs complete = new UdpReceiveCompleteArgs();
        VirtualUdpSocketExtensions.setVirtualSocket(complete, this);
        complete.setState(args.getState());
        if (args.getOnComplete() != null)
        {
            args.getOnComplete().invoke(complete);
        }
    }

    public void close()
    {
        synchronized (this)
        {
            if (_closed)
            {
                return;
            }
            _closed = true;
            if (_receiver != null)
            {
                // shutdown still runs receives already scheduled, so each gets its callbacks.
                _receiver.shutdown();
            }
        }
        VirtualAdapter.unbind(this, _localIPAddress, _localPort);
        // Offered after _closed is set: it wakes the one receive blocked in take, and later
        // receives see _closed and skip take.
        _datagrams.offer(Closed);
    }
}

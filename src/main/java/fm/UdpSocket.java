/*
 * Wraps a DatagramSocket. The first receiveAsync starts a reader thread that blocks on receive and
 * a single-thread dispatcher. Under the socket's lock, the reader either queues each datagram or
 * hands it straight to the one pending receive, whose callbacks the dispatcher then runs.
 * receiveAsync and the reader share the queue, the discard count and the pending receive, all
 * guarded by the object's monitor. The reader stops, and shuts the dispatcher down, once a receive
 * fails after close.
 */
package fm;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A UDP socket. Sends run at once on the calling thread. Once receiving has started, a thread of
 * the socket reads datagrams into a queue of at most getMaxQueuedPackets (0 or less: no limit);
 * when it is full the oldest datagram is dropped and counted, and the next receive reports the
 * count. receiveAsync completes synchronously (returns true, result in the holders) when a
 * datagram is queued; otherwise it returns false and the result comes through the callbacks of
 * its UdpReceiveArgs (success or failure, then completion) on another thread of the socket.
 */
public class UdpSocket
{
    /**
     * Used only to pick the wildcard address when bind gets none.
     */
    private final boolean _ipv6;
    private DatagramSocket _socket;
    /**
     * Volatile since close writes it without the lock that the reader holds when checking it.
     */
    private volatile boolean _closed;
    /**
     * Read by the reader under the lock at each datagram; lowering it does not trim a queue that
     * is already longer, since one datagram is dropped per arrival.
     */
    private int _maxQueuedPackets;
    /**
     * Datagrams read while no receive was pending, oldest first.
     */
    private final LinkedList<UdpReceiveSuccessArgs> _queue = new LinkedList<UdpReceiveSuccessArgs>();
    /**
     * Datagrams dropped since the last one handed out; reset to zero each time one is taken.
     */
    private int _discardedPacketCount;
    /**
     * At most one receive waits for data; a later receiveAsync made while one waits replaces it,
     * and the replaced one gets no callback.
     */
    private UdpReceiveArgs _pendingReceive;
    /**
     * Non-null once receiving has started, which is how receiveAsync knows not to start it twice.
     */
    private Thread _reader;
    /**
     * Runs callbacks off the reader thread, so a slow callback does not stop datagrams from being
     * read and queued.
     */
    private ExecutorService _dispatcher;

    public UdpSocket(boolean ipv6)
    {
        _ipv6 = ipv6;
    }

    public boolean getIPv6()
    {
        return _ipv6;
    }

    public boolean getIsClosed()
    {
        return _closed;
    }

    public synchronized int getMaxQueuedPackets()
    {
        return _maxQueuedPackets;
    }

    public synchronized void setMaxQueuedPackets(int value)
    {
        _maxQueuedPackets = value;
    }

    /**
     * Binds to the address and port (null or empty address: any; port 0: a free one). A port in
     * use sets addressInUse and leaves the socket unbound; other errors are thrown.
     */
    public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception
    {
        addressInUse.setValue(false);
        // Created unbound so that the bind below can be caught as a BindException and the socket
        // closed.
        DatagramSocket socket = new DatagramSocket(null);
        try
        {
            socket.bind(new InetSocketAddress(toInetAddress(ipAddress, _ipv6), port));
        }
        catch (BindException ex)
        {
            socket.close();
            addressInUse.setValue(true);
            return;
        }
        catch (Exception ex)
        {
            socket.close();
            throw ex;
        }
        _socket = socket;
    }

    public String getLocalIPAddress()
    {
        return _socket.getLocalAddress().getHostAddress();
    }

    public int getLocalPort()
    {
        return _socket.getLocalPort();
    }

    /**
     * Sends one datagram and returns the number of bytes sent.
     */
    public int send(byte[] buffer, String ipAddress, int port) throws Exception
    {
        if (_closed)
        {
            throw new Exception("Socket is closed.");
        }
        // The destination is resolved on every call, so a host name means a lookup that may block.
        _socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ipAddress), port));
        // DatagramSocket.send sends the whole packet or throws, so the full length is returned.
        return buffer.length;
    }

    /**
     * Runs on the calling thread; callbacks are invoked before it returns. Errors, including a
     * closed socket, go to onFailure and are not thrown.
     */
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
                failure.setSocket(this);
                failure.setException(ex);
                failure.setState(args.getState());
                args.getOnFailure().invoke(failure);
            }
            return;
        }
        if (args.getOnSuccess() != null)
        {
            UdpSendSuccessArgs success = new UdpSendSuccessArgs();
            success.setSocket(this);
            success.setState(args.getState());
            args.getOnSuccess().invoke(success);
        }
    }

    /**
     * Receives one datagram; see the class comment. Only one receive may be pending at a time.
     */
    public synchronized boolean receiveAsync(UdpReceiveArgs args, Holder<UdpReceiveSuccessArgs> success, Holder<UdpReceiveFailureArgs> failure, Holder<UdpReceiveCompleteArgs> complete) throws Exception
    {
        if (_closed)
        {
            throw new Exception("Socket is closed.");
        }
        if (_socket == null)
        {
            throw new Exception("Socket is not bound.");
        }
        // Reading starts only with the first receive, so datagrams that arrive earlier stay in the
        // system's buffer.
        if (_reader == null)
        {
            startReceiving();
        }
        // Synchronous path: no callback fires, and the caller reads the three holders. With two
        // datagrams queued, this call returns the first and the next call the second, without
        // waiting.
        if (_queue.size() > 0)
        {
            success.setValue(takeQueued(args));
            failure.setValue(null);
            complete.setValue(createComplete(args));
            return true;
        }
        // Cleared by the reader when it hands data or an error to this receive.
        _pendingReceive = args;
        return false;
    }

    private void startReceiving()
    {
        final UdpSocket socket = this;
        _dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "fm.UdpSocket.dispatch");
                thread.setDaemon(true);
                return thread;
            }
        });
        _reader = new Thread(new Runnable()
        {
            public void run()
            {
                socket.readLoop();
            }
        }, "fm.UdpSocket.read");
        _reader.setDaemon(true);
        _reader.start();
    }

    private void readLoop()
    {
        // One buffer serves every datagram because each is copied out before the next receive;
        // 65536 bytes is large enough for any UDP datagram.
        byte[] buffer = new byte[65536];
        while (true)
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            Exception exception = null;
            try
            {
                _socket.receive(packet);
            }
            catch (Exception ex)
            {
                exception = ex;
            }
            // Everything after the blocking receive runs under the lock, so receiveAsync sees the
            // queue, the count and the pending receive in a consistent state.
            synchronized (this)
            {
                if (exception == null)
                {
                    UdpReceiveSuccessArgs received = new UdpReceiveSuccessArgs();
                    received.setSocket(this);
                    received.setBuffer(BitAssistant.subArray(buffer, 0, packet.getLength()));
                    received.setRemoteIPAddress(packet.getAddress().getHostAddress());
                    received.setRemotePort(packet.getPort());
                    _queue.add(received);
                    // Example: with a maximum of 2, the queue holding A and B, and C arriving, the
                    // queue becomes B, C and the count goes to 1; the next receive gets B
                    // reporting 1.
                    if (_maxQueuedPackets > 0 && _queue.size() > _maxQueuedPackets)
                    {
                        _queue.removeFirst();
                        _discardedPacketCount++;
                    }
                }
                UdpReceiveArgs args = _pendingReceive;
                // A waiting receive gets the oldest queued datagram, which may not be the one just
                // read, or the error.
                if (args != null && (exception != null || _queue.size() > 0))
                {
                    _pendingReceive = null;
                    // The datagram is taken here under the lock; only the callbacks are deferred
                    // to the dispatcher.
                    dispatch(args, exception == null ? takeQueued(args) : null, exception);
                }
                // An error on an open socket is reported and reading goes on; only after close
                // does the loop end. A dispatch queued just above still runs after shutdown.
                if (exception != null && (_closed || _socket.isClosed()))
                {
                    _dispatcher.shutdown();
                    return;
                }
            }
        }
    }

    /**
     * The caller must hold the lock and have checked that the queue is non-empty, since
     * removeFirst throws on an empty list.
     */
    private UdpReceiveSuccessArgs takeQueued(UdpReceiveArgs args)
    {
        UdpReceiveSuccessArgs received = _queue.removeFirst();
        received.setDiscardedPacketCount(_discardedPacketCount);
        received.setState(args.getState());
        _discardedPacketCount = 0;
        return received;
    }

    private UdpReceiveCompleteArgs createComplete(UdpReceiveArgs args)
    {
        UdpReceiveCompleteArgs complete = new UdpReceiveCompleteArgs();
        complete.setSocket(this);
        complete.setState(args.getState());
        return complete;
    }

    /**
     * Exactly one of success and exception is non-null in the calls made here, and completion
     * always follows the success or failure callback.
     */
    private void dispatch(final UdpReceiveArgs args, final UdpReceiveSuccessArgs success, final Exception exception)
    {
        final UdpSocket socket = this;
        _dispatcher.execute(new Runnable()
        {
            public void run()
            {
                if (success != null)
                {
                    if (args.getOnSuccess() != null)
                    {
                        args.getOnSuccess().invoke(success);
                    }
                }
                else if (args.getOnFailure() != null)
                {
                    UdpReceiveFailureArgs failure = new UdpReceiveFailureArgs();
                    failure.setSocket(socket);
                    failure.setException(exception);
                    failure.setState(args.getState());
                    args.getOnFailure().invoke(failure);
                }
                if (args.getOnComplete() != null)
                {
                    args.getOnComplete().invoke(socket.createComplete(args));
                }
            }
        });
    }

    /**
     * Closing the DatagramSocket makes the reader's blocked receive throw, which ends readLoop
     * after any pending receive gets its failure.
     */
    public void close()
    {
        _closed = true;
        if (_socket != null)
        {
            _socket.close();
        }
    }

    /**
     * Null or empty means the wildcard of the chosen family, so bind covers all interfaces;
     * anything else is parsed or looked up by name. TcpSocket.bind uses it too.
     */
    static InetAddress toInetAddress(String ipAddress, boolean ipv6) throws Exception
    {
        if (ipAddress == null || ipAddress.length() == 0)
        {
            return InetAddress.getByName(ipv6 ? "::" : "0.0.0.0");
        }
        return InetAddress.getByName(ipAddress);
    }
}

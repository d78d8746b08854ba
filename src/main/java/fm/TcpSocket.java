/*
 * Wraps a java.net ServerSocket for listening and a Socket for one connection. The three
 * construction flags are applied to every socket it creates and copied to every TcpSocket it
 * makes. acceptAsync and receiveAsync queue their work on one lazily created single-thread
 * executor, so an accept and a receive on the same TcpSocket run one after the other and never
 * together. connectAsync instead starts its own daemon thread. Accept and receive report success
 * or failure and then completion; connect and send report only success or failure; every result
 * carries the caller's state. close marks the socket closed, stops the executor from taking new
 * work and closes both underlying sockets.
 */
package fm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A TCP socket: bound, it listens and accepts; connected (by connectAsync or accept), it sends and
 * receives. A listening socket that connects opens the connection from its own address when the
 * system allows it, else from a free port, and hands the new socket back in the success args.
 * Accepts, connects and receives run on threads of the socket and report through the callbacks
 * of their args; sends run at once on the calling thread.
 */
public class TcpSocket
{
    /**
     * Applied with setReuseAddress to the listener and to outgoing connections, and passed on to
     * sockets made by accept and connect.
     */
    private final boolean _reuseAddress;
    /**
     * Only picks the wildcard address family when bind gets no address; copied to child sockets.
     */
    private final boolean _ipv6;
    /**
     * Sets TCP_NODELAY on accepted and connecting sockets, so small writes go out without Nagle
     * batching.
     */
    private final boolean _noDelay;
    /**
     * Set only by a successful bind; when non-null, connect opens a separate socket and returns it
     * in a new TcpSocket instead of filling _socket.
     */
    private ServerSocket _listener;
    /**
     * The connected stream: given by the private constructor for accepted or listener-made
     * connections, or set by connect on a socket that never bound. send and receive need it
     * non-null.
     */
    private Socket _socket;
    /**
     * Volatile because close writes it on the caller's thread while send and the worker tasks read
     * it; once true it is never cleared.
     */
    private volatile boolean _closed;
    /**
     * Created on first use by execute and shut down by close; serves accepts and receives one at a
     * time.
     */
    private ExecutorService _worker;

    public TcpSocket(boolean reuseAddress, boolean ipv6, boolean noDelay)
    {
        _reuseAddress = reuseAddress;
        _ipv6 = ipv6;
        _noDelay = noDelay;
    }

    /**
     * Wraps an already connected socket from accept or from a listener's connect, so its sends and
     * receives go through the same code as any other TcpSocket.
     */
    private TcpSocket(Socket socket, boolean reuseAddress, boolean ipv6, boolean noDelay)
    {
        this(reuseAddress, ipv6, noDelay);
        _socket = socket;
    }

    public boolean getIsClosed()
    {
        return _closed;
    }

    /**
     * Binds to the address and port and listens (null or empty address: any; port 0: a free
     * one). A port in use sets addressInUse and leaves the socket unbound.
     */
    public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception
    {
        // Cleared first so a holder reused from an earlier call never reports a stale conflict.
        addressInUse.setValue(false);
        // Created unbound so that the reuse option can be set before bind, where it takes effect.
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(_reuseAddress);
        try
        {
            // ServerSocket.bind without a backlog uses the default backlog and starts listening at
            // once.
            listener.bind(new InetSocketAddress(UdpSocket.toInetAddress(ipAddress, _ipv6), port));
        }
        catch (BindException ex)
        {
            // Closing here keeps the failed ServerSocket from holding a descriptor; _listener
            // keeps its previous value.
            listener.close();
            addressInUse.setValue(true);
            return;
        }
        catch (Exception ex)
        {
            listener.close();
            throw ex;
        }
        // Assigned only after a successful bind, so a failed call never leaves a half-set
        // listener.
        _listener = listener;
    }

    public String getLocalIPAddress()
    {
        // A connected socket reports its own endpoint; otherwise the listener's, which is the
        // wildcard address if bind got none.
        return _socket != null ? _socket.getLocalAddress().getHostAddress() : _listener.getInetAddress().getHostAddress();
    }

    public int getLocalPort()
    {
        return _socket != null ? _socket.getLocalPort() : _listener.getLocalPort();
    }

    public String getRemoteIPAddress()
    {
        return _socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort()
    {
        return _socket.getPort();
    }

    /**
     * Returns as soon as the work is queued; if the socket is already closed, execute throws here
     * and no callback runs.
     */
    public void acceptAsync(final TcpAcceptArgs args) throws Exception
    {
        final TcpSocket socket = this;
        execute(new Runnable()
        {
            public void run()
            {
                socket.accept(args);
            }
        });
    }

    /**
     * Accepts one connection per call; the caller calls acceptAsync again for the next. onComplete
     * runs after onSuccess or onFailure either way.
     */
    private void accept(TcpAcceptArgs args)
    {
        try
        {
            // Blocks the worker until a peer connects. Closing the listener makes accept throw,
            // which ends in the failure branch.
            Socket accepted = _listener.accept();
            accepted.setTcpNoDelay(_noDelay);
            TcpAcceptSuccessArgs success = new TcpAcceptSuccessArgs();
            success.setSocket(this);
            // The child gets its own worker on first use, so its receives don't wait behind this
            // listener's next accept.
            success.setAcceptSocket(new TcpSocket(accepted, _reuseAddress, _ipv6, _noDelay));
            success.setState(args.getState());
            if (args.getOnSuccess() != null)
            {
                // An exception thrown by onSuccess is caught below and is also reported through
                // onFailure.
                args.getOnSuccess().invoke(success);
            }
        }
        catch (Exception ex)
        {
            TcpAcceptFailureArgs failure = new TcpAcceptFailureArgs();
            failure.setSocket(this);
            failure.setException(ex);
            failure.setState(args.getState());
            if (args.getOnFailure() != null)
            {
                args.getOnFailure().invoke(failure);
            }
        }
        TcpAcceptCompleteArgs complete = new TcpAcceptCompleteArgs();
        complete.setSocket(this);
        complete.setState(args.getState());
        if (args.getOnComplete() != null)
        {
            args.getOnComplete().invoke(complete);
        }
    }

    /**
     * Uses a new daemon thread per call instead of the worker, so a slow connect never holds up a
     * pending accept or receive, and the thread does not keep the JVM alive.
     */
    public void connectAsync(final TcpConnectArgs args)
    {
        final TcpSocket socket = this;
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                socket.connect(args);
            }
        }, "fm.TcpSocket.connect");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reports success or failure only; unlike accept and receive, there is no completion callback.
     */
    private void connect(TcpConnectArgs args)
    {
        Socket connection = new Socket();
        // Defaults to this socket; replaced below when a listener exists, so the listener keeps
        // accepting while the new connection lives in its own TcpSocket.
        TcpSocket connected = this;
        try
        {
            connection.setReuseAddress(_reuseAddress);
            connection.setTcpNoDelay(_noDelay);
            // Binding the outgoing socket to the listener's own address and port makes the
            // connection come from the same endpoint the peer could reach inbound, for example
            // port 5000 both ways.
            if (_listener != null)
            {
                try
                {
                    connection.bind(new InetSocketAddress(_listener.getInetAddress(), _listener.getLocalPort()));
                }
                catch (BindException ex)
                {
                    // A socket whose bind failed is not reused: a fresh one is bound to port 0 on
                    // the same address, so the system picks a free port.
                    connection.close();
                    connection = new Socket();
                    connection.setTcpNoDelay(_noDelay);
                    connection.bind(new InetSocketAddress(_listener.getInetAddress(), 0));
                }
                connected = new TcpSocket(connection, _reuseAddress, _ipv6, _noDelay);
            }
            // The timeout is in milliseconds; a negative value is raised to 0, which
            // Socket.connect treats as no timeout.
            connection.connect(new InetSocketAddress(args.getIPAddress(), args.getPort()), Math.max(0, args.getTimeout()));
            // Only a socket that is not listening becomes the connection itself.
            if (_listener == null)
            {
                _socket = connection;
            }
        }
        catch (Exception ex)
        {
            // Close errors are ignored so the connect exception is the one reported.
            try
            {
                connection.close();
            }
            catch (Exception closeException)
            {
            }
            TcpConnectFailureArgs failure = new TcpConnectFailureArgs();
            failure.setSocket(this);
            failure.setException(ex);
            // Socket.connect throws SocketTimeoutException when the timeout passes, so timedOut
            // separates that case from refusals and other errors.
            failure.setTimedOut(ex instanceof SocketTimeoutException);
            failure.setState(args.getState());
            if (args.getOnFailure() != null)
            {
                args.getOnFailure().invoke(failure);
            }
            // Returning here keeps success from also being raised.
            return;
        }
        TcpConnectSuccessArgs success = new TcpConnectSuccessArgs();
        // For a listener this is the new child socket, while the failure args above always name
        // this socket.
        success.setSocket(connected);
        success.setState(args.getState());
        if (args.getOnSuccess() != null)
        {
            args.getOnSuccess().invoke(success);
        }
    }

    public void receiveAsync(final TcpReceiveArgs args) throws Exception
    {
        final TcpSocket socket = this;
        execute(new Runnable()
        {
            public void run()
            {
                socket.receive(args);
            }
        });
    }

    /**
     * Reads one chunk, not one message: TCP keeps no message boundaries, so a result may hold part
     * of one send or several sends. The caller calls receiveAsync again to keep reading.
     */
    private void receive(TcpReceiveArgs args)
    {
        try
        {
            // A new 64 KiB buffer per receive; only the first read bytes of it are handed on, for
            // example 120 of the 65536 when 120 arrive.
            byte[] buffer = new byte[65536];
            InputStream stream = _socket.getInputStream();
            int read = stream.read(buffer);
            // read returns -1 at end of stream, once the peer has closed its side; this is turned
            // into a failure so the caller learns of it through onFailure.
            if (read < 0)
            {
                throw new Exception("Connection closed by the remote end.");
            }
            TcpReceiveSuccessArgs success = new TcpReceiveSuccessArgs();
            success.setSocket(this);
            success.setBuffer(BitAssistant.subArray(buffer, 0, read));
            success.setState(args.getState());
            if (args.getOnSuccess() != null)
            {
                args.getOnSuccess().invoke(success);
            }
        }
        catch (Exception ex)
        {
            TcpReceiveFailureArgs failure = new TcpReceiveFailureArgs();
            failure.setSocket(this);
            failure.setException(ex);
            failure.setState(args.getState());
            if (args.getOnFailure() != null)
            {
                args.getOnFailure().invoke(failure);
            }
        }
        TcpReceiveCompleteArgs complete = new TcpReceiveCompleteArgs();
        complete.setSocket(this);
        complete.setState(args.getState());
        if (args.getOnComplete() != null)
        {
            args.getOnComplete().invoke(complete);
        }
    }

    /**
     * Writes the whole buffer and flushes before returning. Writes are serialized on the stream,
     * so one caller's buffer is not split by another's.
     */
    public void send(byte[] buffer) throws Exception
    {
        if (_closed)
        {
            throw new Exception("Socket is closed.");
        }
        OutputStream stream = _socket.getOutputStream();
        synchronized (stream)
        {
            stream.write(buffer);
            stream.flush();
        }
    }

    /**
     * Runs on the calling thread: the callbacks are invoked before the method returns. Only
     * success or failure is raised.
     */
    public void sendAsync(TcpSendArgs args)
    {
        try
        {
            send(args.getBuffer());
        }
        catch (Exception ex)
        {
            // Any error, including a closed socket, is reported through onFailure instead of
            // thrown; with no onFailure it is dropped.
            if (args.getOnFailure() != null)
            {
                TcpSendFailureArgs failure = new TcpSendFailureArgs();
                failure.setSocket(this);
                failure.setException(ex);
                failure.setState(args.getState());
                args.getOnFailure().invoke(failure);
            }
            return;
        }
        if (args.getOnSuccess() != null)
        {
            TcpSendSuccessArgs success = new TcpSendSuccessArgs();
            success.setSocket(this);
            success.setState(args.getState());
            args.getOnSuccess().invoke(success);
        }
    }

    /**
     * Setting the flag and shutting down the worker under the same lock that execute holds means
     * no task can be queued after close. Tasks already queued still run, but with the sockets
     * closed below, their blocking calls fail and end through onFailure and onComplete.
     */
    public void close()
    {
        synchronized (this)
        {
            _closed = true;
            if (_worker != null)
            {
                _worker.shutdown();
            }
        }
        // Close errors are swallowed, so close never throws.
        try
        {
            if (_listener != null)
            {
                _listener.close();
            }
            if (_socket != null)
            {
                _socket.close();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Starts the single worker lazily; it is a daemon thread, so it does not keep the JVM alive.
     */
    private synchronized void execute(Runnable runnable) throws Exception
    {
        if (_closed)
        {
            throw new Exception("Socket is closed.");
        }
        if (_worker == null)
        {
            _worker = Executors.newSingleThreadExecutor(new ThreadFactory()
            {
                public Thread newThread(Runnable r)
                {
                    Thread thread = new Thread(r, "fm.TcpSocket");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        _worker.execute(runnable);
    }
}

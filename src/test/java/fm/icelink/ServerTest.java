/*
 * Runs the STUN/TURN Server on loopback with an ephemeral port and drives it with raw
 * DatagramSocket and Socket clients. Requests are built as STUNMessage objects and sent as bytes.
 * A first unsigned request draws a 401 whose realm and nonce are then used to sign later requests
 * with user alice's long-term key. Replies are parsed back with STUNMessage.parseBytes. The ALICE
 * callback is the credential lookup given to every relay-enabled server. Each socket or listener a
 * test opens is added to the sockets list, which tearDown closes before stopping the server.
 * ServerCheck results arrive through callbacks and a latch.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.BooleanHolder;
import fm.SingleAction;
import fm.SingleFunction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The STUN/TURN server on 127.0.0.1, with clients and peers on loopback sockets.
 */
public class ServerTest
{
    private static final String LOOPBACK = "127.0.0.1";

    /**
     * Null until startServer runs, so tests that never call it leave nothing for tearDown to stop.
     */
    private Server server;
    /**
     * Every socket and listener a test opens, so tearDown can close them even when an assertion
     * fails partway.
     */
    private final ArrayList<java.io.Closeable> sockets = new ArrayList<java.io.Closeable>();

    /**
     * Credential lookup for relay requests: only username alice gets a result, with password
     * "secret". Any other name gets null, which the server answers with 401.
     */
    private static final SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult> ALICE = new SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult>()
    {
        public RelayAuthenticateResult invoke(RelayAuthenticateArgs args)
        {
            return "alice".equals(args.getUsername()) ? new RelayAuthenticateResult("secret") : null;
        }
    };

    private void startServer() throws Exception
    {
        server = new Server();
        server.enableRelay(ALICE);
        // Port 0 lets the system choose a free port; tests read it back with getLocalPort.
        server.start(LOOPBACK, 0);
    }

    @After
    public void tearDown() throws Exception
    {
        // Sockets are closed before the server stops, so client-side sockets are released even if
        // stop throws.
        for (java.io.Closeable socket : sockets)
        {
            socket.close();
        }
        if (server != null)
        {
            server.stop();
        }
    }

    @Test(timeout = 10000)
    public void bindingRequestReturnsTheClientsAddress() throws Exception
    {
        startServer();
        assertEquals(LOOPBACK, server.getLocalIPAddress());
        // Bound to loopback with a 3 s receive timeout, so a missing reply fails the test instead
        // of hanging.
        DatagramSocket client = udp();

        STUNMessage response = exchange(client, new STUNBindingRequest());

        assertTrue(response instanceof STUNBindingResponse);
        assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
        // XOR-MAPPED-ADDRESS must match the client's own source address and port.
        assertEquals(LOOPBACK, response.getXorMappedAddress().getIPAddress());
        assertEquals(client.getLocalPort(), response.getXorMappedAddress().getPort());
        // The plain MAPPED-ADDRESS is also sent and must agree on the port.
        assertEquals(client.getLocalPort(), response.getMappedAddress().getPort());
    }

    @Test(timeout = 20000)
    public void serverCheckSucceedsAgainstTheServerAndFailsOnAPortWithNoServer() throws Exception
    {
        // the check sends from every local address: keep it to loopback
        System.setProperty("fm.icelink.localAddresses", LOOPBACK);
        // ServerArray starts one Server per listed address; index 0 is the only one here.
        ServerArray servers = new ServerArray();
        try
        {
            servers.start(new String[] { LOOPBACK }, 0);
            servers.getServers()[0].enableRelay(ALICE);
            int port = servers.getServers()[0].getLocalPort();

            // a binding check reports the mapped address
            CheckServerSuccessArgs success = (CheckServerSuccessArgs)check(new CheckServerArgs(LOOPBACK, port));
            assertEquals(LOOPBACK, success.getPublicIPAddress());
            assertEquals(port, success.getServerPort());

            // with credentials the check allocates: 401 challenge, then a signed Allocate
            CheckServerArgs relayArgs = new CheckServerArgs(LOOPBACK, port);
            relayArgs.setRelayUsername("alice");
            relayArgs.setRelayPassword("secret");
            // With a username and password set, the check goes past the binding check and
            // allocates, so success leaves one allocation on the server.
            assertTrue(check(relayArgs) instanceof CheckServerSuccessArgs);
            assertEquals(1, servers.getServers()[0].getRelayAllocationCount());
            // a wrong password: the server refuses the signed Allocate too, and the check fails on that
            relayArgs.setRelayPassword("wrong");
            // With a bad password the check reports its own failure message instead of the raw
            // 401.
            assertEquals("Server rejected the relay credentials.", ((CheckServerFailureArgs)check(relayArgs)).getException().getMessage());

            // nothing listens on a port just closed: the check times out
            DatagramSocket closed = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
            CheckServerArgs noServer = new CheckServerArgs(LOOPBACK, closed.getLocalPort());
            closed.close();
            // The 500 ms timeout keeps the expected failure well inside the 5 s wait in check.
            noServer.setTimeout(500);
            CheckServerFailureArgs failure = (CheckServerFailureArgs)check(noServer);
            assertEquals("Check timed out.", failure.getException().getMessage());
        }
        finally
        {
            servers.stop();
            System.clearProperty("fm.icelink.localAddresses");
        }
    }

    @Test(timeout = 20000)
    public void udpAllocationRelaysForAPermittedPeerOnly() throws Exception
    {
        startServer();
        DatagramSocket client = udp();
        DatagramSocket peer = udp();
        DatagramSocket stranger = udp("127.0.0.2");

        // no credentials: 401 with the realm and a nonce
        STUNMessage challenge = exchange(client, allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()));
        assertEquals(401, challenge.getErrorCode().getCode());
        String realm = challenge.getRealm().getValue();
        String nonce = challenge.getNonce().getValue();
        assertEquals(server.getRealm(), realm);

        // wrong password: 401 again, no allocation
        STUNMessage wrong = exchange(client, sign(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()), "wrong", realm, nonce));
        assertEquals(401, wrong.getErrorCode().getCode());
        assertEquals(0, server.getRelayAllocationCount());

        STUNMessage allocated = exchange(client, sign(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()), "secret", realm, nonce));
        assertTrue(allocated instanceof STUNAllocateResponse);
        // The server signs its success response with the same long-term key, so the client can
        // validate it.
        assertTrue(allocated.getMessageIntegrity().isValid(STUN.createLongTermKey("alice", realm, "secret")));
        assertEquals(LOOPBACK, allocated.getXorRelayedAddress().getIPAddress());
        // This is the port the server opened for the allocation; peers send to it and see it as
        // the source of relayed data.
        int relayPort = allocated.getXorRelayedAddress().getPort();

        STUNCreatePermissionRequest permission = new STUNCreatePermissionRequest();
        permission.setXorPeerAddress(new STUNXorPeerAddressAttribute(LOOPBACK, peer.getLocalPort(), permission.getTransactionId()));
        // Without this permission, the data exchange below would be dropped just as it is for the
        // stranger.
        assertEquals(STUNMessageType.SuccessResponse, exchange(client, sign(permission, "secret", realm, nonce)).getMessageType());

        // client -> peer through a Send indication, from the relayed address
        send(client, sendIndication(peer, "hello").getBytes(), server.getLocalPort());
        DatagramPacket toPeer = receive(peer);
        assertEquals("hello", new String(toPeer.getData(), 0, toPeer.getLength(), "UTF-8"));
        // The peer sees the relayed port as the sender, not the client's own port.
        assertEquals(relayPort, toPeer.getPort());

        // peer -> client as a Data indication
        send(peer, "hi".getBytes("UTF-8"), relayPort);
        // Data from the peer reaches the client wrapped in a Data indication that names the peer's
        // address.
        STUNMessage data = parse(receive(client));
        assertTrue(data instanceof STUNDataIndication);
        assertEquals(peer.getLocalPort(), data.getXorPeerAddress().getPort());
        assertArrayEquals("hi".getBytes("UTF-8"), data.getData().getData());

        // no permission for the stranger's IP (permissions ignore the port): nothing goes either way
        send(client, sendIndication(stranger, "lost").getBytes(), server.getLocalPort());
        send(stranger, "lost".getBytes("UTF-8"), relayPort);
        assertNothingArrives(stranger);
        assertNothingArrives(client);
    }

    @Test(timeout = 20000)
    public void relayRequestsFollowTheAllocationRules() throws Exception
    {
        startServer();
        DatagramSocket client = udp();
        DatagramSocket peer = udp();
        // Only the realm and nonce are needed from this challenge.
        STUNMessage challenge = exchange(client, allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()));
        String realm = challenge.getRealm().getValue();
        String nonce = challenge.getNonce().getValue();

        // refresh before any allocation: 437
        assertEquals(437, exchange(client, sign(refreshRequest(600), "secret", realm, nonce)).getErrorCode().getCode());

        // a lifetime of 60 s is raised to the 600 s minimum; a second allocation is a mismatch
        STUNAllocateRequest allocate = allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol());
        // The requested 60 s is below the 600 s minimum, so the granted lifetime is 600.
        allocate.setLifetime(new STUNLifetimeAttribute(60));
        STUNMessage allocated = exchange(client, sign(allocate, "secret", realm, nonce));
        assertEquals(600, allocated.getLifetime().getLifetime());
        int relayPort = allocated.getXorRelayedAddress().getPort();
        // A second Allocate from the same client address while one exists is also answered with
        // 437.
        assertEquals(437, exchange(client, sign(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()), "secret", realm, nonce)).getErrorCode().getCode());

        // channel numbers outside 0x4000-0x7FFE are refused; a bound channel carries data both ways
        assertEquals(400, exchange(client, sign(channelBindRequest(0x3000, peer), "secret", realm, nonce)).getErrorCode().getCode());
        assertEquals(STUNMessageType.SuccessResponse, exchange(client, sign(channelBindRequest(0x4001, peer), "secret", realm, nonce)).getMessageType());
        // ChannelData framing: two bytes of channel number (0x4001), two bytes of length (2), then
        // the payload "ok".
        send(client, new byte[] { 0x40, 0x01, 0, 2, 'o', 'k' }, server.getLocalPort());
        DatagramPacket toPeer = receive(peer);
        assertEquals("ok", new String(toPeer.getData(), 0, toPeer.getLength(), "UTF-8"));
        send(peer, "back".getBytes("UTF-8"), relayPort);
        DatagramPacket channelData = receive(client);
        // Data from the peer comes back framed the same way, channel 0x4001 and length 4 for
        // "back", with nothing after the payload over UDP.
        assertArrayEquals(new byte[] { 0x40, 0x01, 0, 4, 'b', 'a', 'c', 'k' }, Arrays.copyOf(channelData.getData(), channelData.getLength()));

        // a lifetime of 0 deletes the allocation
        STUNMessage deleted = exchange(client, sign(refreshRequest(0), "secret", realm, nonce));
        assertEquals(0, deleted.getLifetime().getLifetime());
        assertEquals(0, server.getRelayAllocationCount());

        // with stale-nonce security an unknown nonce gets 438 and a fresh nonce
        server.setStaleNonceSecurity(true);
        STUNMessage stale = exchange(client, sign(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()), "secret", realm, "old"));
        assertEquals(438, stale.getErrorCode().getCode());
        // The 438 reply carries the nonce from the earlier challenge, so a client can retry with
        // it.
        assertEquals(nonce, stale.getNonce().getValue());

        // a handler that cancels a request before processing makes it a server error
        final ArrayList<EventType> events = new ArrayList<EventType>();
        // The handler runs before each request is handled. Cancelling with an error text turns the
        // request into a 500 reply.
        server.addRequestReceived(new SingleAction<ServerEventArgs>()
        {
            public void invoke(ServerEventArgs e)
            {
                events.add(e.getEventType());
                e.setCancelled(true);
                e.setCancelledError("closed for maintenance");
            }
        });
        assertEquals(500, exchange(client, new STUNBindingRequest()).getErrorCode().getCode());
        // A binding request raises exactly one BeforeBinding event before the cancellation ends
        // processing.
        assertEquals(Arrays.asList(EventType.BeforeBinding), events);
    }

    @Test(timeout = 20000)
    public void tcpAllocationConnectsToAPeerAndBindsADataConnection() throws Exception
    {
        try
        {
            // The constructor that enables TCP relaying throws, so a TURN TCP connection is set up
            // by hand below.
            new Server(true);
            fail("TCP relaying is refused");
        }
        catch (Exception ex)
        {
            assertEquals("TCP relaying is currently unavailable.", ex.getMessage());
        }

        // TURNTcpConnection on a TCP listener of its own, as Server accepts one
        startServer();
        // TURN TCP connections are served on a separate listener that wraps each accepted socket
        // in a TURNTcpConnection.
        int port = listenForTurnTcp();
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
        // The peer's accept waits at most 5 s, so a Connect that never reaches the peer fails the
        // test.
        peer.setSoTimeout(5000);
        sockets.add(peer);

        // the first Allocate makes a connection the control connection, so after the 401 challenge
        // the signed Allocate goes on a new one (on the same one it is a bad request)
        Socket challenged = tcp(port);
        STUNMessage challenge = exchange(challenged, allocateRequest(STUNRequestedTransportAttribute.getTcpProtocol()));
        String realm = challenge.getRealm().getValue();
        String nonce = challenge.getNonce().getValue();
        // A signed Allocate on the connection already marked by the first Allocate is a bad
        // request, 400.
        assertEquals(400, exchange(challenged, sign(allocateRequest(STUNRequestedTransportAttribute.getTcpProtocol()), "secret", realm, nonce)).getErrorCode().getCode());
        // two requests in one write are both answered
        Socket twice = tcp(port);
        byte[] first = allocateRequest(STUNRequestedTransportAttribute.getTcpProtocol()).getBytes();
        byte[] second = allocateRequest(STUNRequestedTransportAttribute.getTcpProtocol()).getBytes();
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        twice.getOutputStream().write(both);
        // The first Allocate gets the 401 challenge and the second, on the same connection, gets
        // 400. This shows the replies arrive in order.
        assertEquals(401, response(twice).getErrorCode().getCode());
        assertEquals(400, response(twice).getErrorCode().getCode());
        // A third new connection carries the signed Allocate and becomes the control connection.
        Socket control = tcp(port);
        STUNMessage allocated = exchange(control, sign(allocateRequest(STUNRequestedTransportAttribute.getTcpProtocol()), "secret", realm, nonce));
        assertTrue(allocated instanceof STUNAllocateResponse);
        assertEquals(LOOPBACK, allocated.getXorRelayedAddress().getIPAddress());

        // Connect opens a TCP connection to the peer and names it by a connection id
        STUNConnectRequest connect = new STUNConnectRequest();
        connect.setXorPeerAddress(new STUNXorPeerAddressAttribute(LOOPBACK, peer.getLocalPort(), connect.getTransactionId()));
        STUNMessage connected = exchange(control, sign(connect, "secret", realm, nonce));
        // The peer's listener accepts the server's outgoing connection, proving the connection was
        // actually opened.
        sockets.add(peer.accept());
        assertTrue(connected instanceof STUNConnectResponse);
        // The connection id names the peer connection for the ConnectionBind request below.
        long connectionId = ((STUNConnectResponse)connected).getConnectionId().getConnectionId();

        // one peer connection per control connection
        STUNConnectRequest again = new STUNConnectRequest();
        again.setXorPeerAddress(new STUNXorPeerAddressAttribute(LOOPBACK, peer.getLocalPort(), again.getTransactionId()));
        // A second Connect on the same control connection is refused with 446.
        assertEquals(446, exchange(control, sign(again, "secret", realm, nonce)).getErrorCode().getCode());

        // an unknown id is refused; the id from Connect binds a second connection as its data connection
        assertEquals(400, exchange(tcp(port), sign(connectionBindRequest(connectionId + 1), "secret", realm, nonce)).getErrorCode().getCode());
        STUNMessage bound = exchange(tcp(port), sign(connectionBindRequest(connectionId), "secret", realm, nonce));
        assertTrue(bound instanceof STUNConnectionBindResponse);
        assertEquals(STUNMessageType.SuccessResponse, bound.getMessageType());
    }

    /**
     * Starts a TCP listener on an ephemeral loopback port and returns that port. Each accepted
     * socket is handed to a TURNTcpConnection for this test's server.
     */
    private int listenForTurnTcp() throws Exception
    {
        final TcpSocket listener = new TcpSocket(true, false, false);
        listener.bind(LOOPBACK, 0, new BooleanHolder(false));
        final TcpAcceptArgs args = new TcpAcceptArgs(null);
        args.setOnSuccess(new SingleAction<TcpAcceptSuccessArgs>()
        {
            public void invoke(TcpAcceptSuccessArgs e)
            {
                try
                {
                    // startListening makes the connection read and answer requests on its own; the
                    // null third argument is passed as is.
                    new TURNTcpConnection(server, e.getAcceptSocket(), null).startListening();
                }
                catch (Exception ex)
                {
                }
            }
        });
        // When an accept completes, the completion handler starts another, so the listener keeps
        // taking connections until closed.
        args.setOnComplete(new SingleAction<TcpAcceptCompleteArgs>()
        {
            public void invoke(TcpAcceptCompleteArgs e)
            {
                try
                {
                    listener.acceptAsync(args);
                }
                catch (Exception ex)
                {
                }
            }
        });
        listener.acceptAsync(args);
        // The listener is wrapped as a Closeable so tearDown closes it with the sockets.
        sockets.add(new java.io.Closeable()
        {
            public void close()
            {
                listener.close();
            }
        });
        return listener.getLocalPort();
    }

    /**
     * Runs a ServerCheck and blocks until one of its callbacks fires, then returns that callback's
     * argument. The caller casts it to the success or failure type it expects.
     */
    private Object check(CheckServerArgs args) throws Exception
    {
        // A one-element array and a latch let the callback hand its result to this thread, because
        // locals captured by the local class must be final.
        final Object[] outcome = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        // One generic class serves both callbacks: it stores whichever argument arrives and
        // releases the latch.
        class Outcome<T> implements SingleAction<T>
        {
            public void invoke(T e)
            {
                outcome[0] = e;
                done.countDown();
            }
        }
        args.setOnSuccess(new Outcome<CheckServerSuccessArgs>());
        args.setOnFailure(new Outcome<CheckServerFailureArgs>());
        new ServerCheck(args).check();
        // Fails the test if neither callback fires within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return outcome[0];
    }

    private static STUNAllocateRequest allocateRequest(byte protocol)
    {
        STUNAllocateRequest request = new STUNAllocateRequest();
        request.setRequestedTransport(new STUNRequestedTransportAttribute(protocol));
        return request;
    }

    private static STUNRefreshRequest refreshRequest(int lifetime)
    {
        STUNRefreshRequest request = new STUNRefreshRequest();
        request.setLifetime(new STUNLifetimeAttribute(lifetime));
        return request;
    }

    private static STUNChannelBindRequest channelBindRequest(int channelNumber, DatagramSocket peer) throws Exception
    {
        STUNChannelBindRequest request = new STUNChannelBindRequest();
        request.setChannelNumber(new STUNChannelNumberAttribute(channelNumber));
        request.setXorPeerAddress(new STUNXorPeerAddressAttribute(LOOPBACK, peer.getLocalPort(), request.getTransactionId()));
        return request;
    }

    private static STUNConnectionBindRequest connectionBindRequest(long connectionId)
    {
        STUNConnectionBindRequest request = new STUNConnectionBindRequest();
        request.setConnectionId(new STUNConnectionIdAttribute(connectionId));
        return request;
    }

    private static STUNSendIndication sendIndication(DatagramSocket peer, String text) throws Exception
    {
        STUNSendIndication indication = new STUNSendIndication();
        indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(peer.getLocalAddress().getHostAddress(), peer.getLocalPort(), indication.getTransactionId()));
        indication.setData(new STUNDataAttribute(text.getBytes("UTF-8")));
        return indication;
    }

    /**
     * Long-term credentials of user alice.
     */
    private static STUNMessage sign(STUNMessage request, String password, String realm, String nonce) throws Exception
    {
        // The username and realm must match the key inputs, since the server rebuilds the key from
        // them and its stored password.
        request.setUsername(new STUNUsernameAttribute("alice"));
        request.setRealm(new STUNRealmAttribute(realm));
        // The nonce must be one the server issued; a made-up nonce only draws 438 when stale-nonce
        // checking is on.
        request.setNonce(new STUNNonceAttribute(nonce));
        // MESSAGE-INTEGRITY is set last among these, with the MD5-derived long-term key of
        // "alice:realm:password".
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("alice", realm, password)));
        return request;
    }

    private DatagramSocket udp() throws Exception
    {
        return udp(LOOPBACK);
    }

    private DatagramSocket udp(String ipAddress) throws Exception
    {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(ipAddress));
        // Every receive on this socket fails after 3 s instead of blocking the test.
        socket.setSoTimeout(3000);
        sockets.add(socket);
        return socket;
    }

    private Socket tcp(int port) throws Exception
    {
        Socket socket = new Socket(LOOPBACK, port);
        // Reads on this socket time out after 5 s, so a missing reply fails instead of hanging.
        socket.setSoTimeout(5000);
        sockets.add(socket);
        return socket;
    }

    private static void send(DatagramSocket from, byte[] data, int port) throws IOException
    {
        // Every datagram goes to a loopback address; only the port picks the server's STUN port, a
        // relay port or a peer.
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName(LOOPBACK), port));
    }

    private static DatagramPacket receive(DatagramSocket socket) throws IOException
    {
        // 2048 bytes is larger than any message these tests send; the packet's length gives the
        // real size.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return packet;
    }

    private static STUNMessage parse(DatagramPacket packet) throws Exception
    {
        // The buffer is trimmed to the received length so parseBytes sees the exact message.
        STUNMessage message = STUNMessage.parseBytes(Arrays.copyOf(packet.getData(), packet.getLength()));
        // A datagram that does not parse as STUN fails the test here.
        assertNotNull(message);
        return message;
    }

    private STUNMessage exchange(DatagramSocket client, STUNMessage request) throws Exception
    {
        send(client, request.getBytes(), server.getLocalPort());
        return parse(receive(client));
    }

    /**
     * Writes one request and reads exactly one framed reply, leaving any later bytes in the
     * stream.
     */
    private static STUNMessage exchange(Socket client, STUNMessage request) throws Exception
    {
        client.getOutputStream().write(request.getBytes());
        return response(client);
    }

    private static STUNMessage response(Socket client) throws Exception
    {
        DataInputStream in = new DataInputStream(client.getInputStream());
        // Reads the fixed 20-byte header first, since the body length is only known from it.
        byte[] message = new byte[20];
        in.readFully(message);
        // Bytes 2 and 3 hold the body length, big-endian. For example, 0x00 and 0x58 give 88, so
        // the array grows to 108 bytes.
        message = Arrays.copyOf(message, 20 + ((message[2] & 0xFF) << 8 | (message[3] & 0xFF)));
        // readFully reads exactly the body, leaving any following message in the stream for the
        // next call.
        in.readFully(message, 20, message.length - 20);
        return STUNMessage.parseBytes(message);
    }

    private static void assertNothingArrives(DatagramSocket socket) throws IOException
    {
        // A short 300 ms wait; a timeout here is the expected outcome.
        socket.setSoTimeout(300);
        try
        {
            DatagramPacket packet = receive(socket);
            fail("unexpected datagram of " + packet.getLength() + " bytes");
        }
        catch (SocketTimeoutException expected)
        {
        }
    }
}

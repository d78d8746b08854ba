/*
 * Integration tests that link two Conference objects in one process over loopback, with
 * PairedSignalProvider carrying the offers, answers and candidates between them. conference()
 * builds and registers each conference, and audio(), video() and data() build its streams. Events
 * hooks one conference's link callbacks and records lines while counting down latches shared by
 * both sides. tearDown unlinks and shuts down every registered conference and stops the TURN
 * server if a test started one. The tests cover media and data exchange with unlinking, relay-only
 * linking, a timeout on mismatched encryption, and address parsing together with an unopened Link.
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.SingleAction;
import fm.SingleFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Two conferences in one process, linked on 127.0.0.1 through an in-memory signal provider.
 */
public class ConferenceTest
{
    /**
     * What one conference's links report, as "event peer detail" lines.
     */
    static class Events
    {
        /**
         * Synchronized because link callbacks arrive on the conferences' own threads.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        final List<Link> ups = Collections.synchronizedList(new ArrayList<Link>());

        /**
         * Both conferences' Events receive the same latches, so up = 2 counts one link-up per
         * side.
         */
        Events(Conference conference, final CountDownLatch up, final CountDownLatch received, final CountDownLatch down)
        {
            conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) {
                ups.add(e.getLink());
                up.countDown();
            } });
            conference.addOnLinkReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e) {
                // Format: "rtp <stream type> <payload type> <payload text>".
                lines.add("rtp " + e.getStream().getType() + " " + e.getStreamFormat().getPayloadType() + " " + new String(e.getPacket().getPayload()));
                received.countDown();
            } });
            conference.addOnLinkReceiveSCTP(new SingleAction<LinkReceiveSCTPArgs>() { public void invoke(LinkReceiveSCTPArgs e) {
                lines.add("sctp " + e.getChannelIndex() + " " + new String(e.getMessage().getPayload()));
                received.countDown();
            } });
            conference.addOnLinkDown(new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs e) {
                // Format: "down <reason> <exception message>".
                lines.add("down " + e.getReason() + " " + e.getException().getMessage());
                down.countDown();
            } });
        }
    }

    /**
     * Every conference a test builds through conference() lands here for tearDown.
     */
    private final List<Conference> conferences = new ArrayList<Conference>();
    private Server server;

    @After
    public void tearDown() throws Exception
    {
        for (Conference conference : conferences)
        {
            // Links are unlinked before the conference is detached from the signal provider.
            conference.unlinkAll();
            PairedSignalProvider.shutdown(conference);
        }
        if (server != null)
        {
            server.stop();
        }
    }

    private Conference conference(String serverAddress, Stream[] streams) throws Exception
    {
        // A null address selects the constructor without a server address.
        Conference conference = serverAddress == null ? new Conference(streams) : new Conference(serverAddress, streams);
        // Pinned to loopback so host candidates are local addresses.
        conference.setPrivateIPAddress("127.0.0.1");
        conferences.add(conference);
        return conference;
    }

    private static Stream audio(boolean dtls)
    {
        Stream stream = new Stream(StreamType.Audio);
        // PCMU at 8000 Hz with payload type 0.
        stream.setFormats(new StreamFormat[] { new StreamFormat(0, "PCMU", 8000, null) });
        stream.setOfferDtls(dtls);
        if (!dtls)
        {
            // Without DTLS, the stream is limited to Null encryption so that both sides' streams
            // share a mode.
            stream.setEncryptionModes(new EncryptionMode[] { EncryptionMode.Null });
        }
        return stream;
    }

    private static Stream video()
    {
        // Starts from non-DTLS audio, keeping Null encryption, then switches the type and sets a
        // VP8 format with payload type -1.
        Stream stream = audio(false);
        stream.setType(StreamType.Video);
        stream.setFormats(new StreamFormat[] { new StreamFormat(-1, "VP8", 90000, null) });
        return stream;
    }

    private static Stream data()
    {
        // An application stream over SCTP, with DTLS offered.
        Stream stream = new Stream(StreamType.Application);
        stream.setProtocol(StreamProtocol.Sctp);
        stream.setOfferDtls(true);
        return stream;
    }

    private static SendSCTPArgs message(Stream stream, int channel, String text, final List<String> acknowledged)
    {
        SendSCTPArgs args = new SendSCTPArgs(stream, channel, new SCTPMessage(text.getBytes()));
        args.setOnSuccess(new SingleAction<SendSCTPSuccessArgs>() { public void invoke(SendSCTPSuccessArgs e) {
            // Records "<peer id> <payload>" when the peer acknowledges the message.
            acknowledged.add(e.getLink().getPeerId() + " " + new String(e.getMessage().getPayload()));
        } });
        return args;
    }

    @Test(timeout = 30000)
    public void linkedConferencesExchangeRtpAndSctpUntilOneUnlinks() throws Exception
    {
        final List<String> rtcp = Collections.synchronizedList(new ArrayList<String>());
        // The anonymous subclass overrides the RTCP raise hooks to record the class of the last
        // packet sent or received.
        Stream audioA = new Stream(StreamType.Audio)
        {
            protected void doRaiseSendRTCP(Link link, RTCPPacket[] packets, int streamIndex, int mediaIndex, Stream negotiatedStream) { rtcp.add("send " + packets[packets.length - 1].getClass().getSimpleName()); }
            protected void doRaiseReceiveRTCP(Link link, RTCPPacket[] packets, int streamIndex, int mediaIndex, Stream negotiatedStream) { rtcp.add("receive " + packets[packets.length - 1].getClass().getSimpleName()); }
        }, videoA = video(), dataA = data();
        // Takes the PCMU format from a DTLS audio stream.
        audioA.setFormats(audio(true).getFormats());
        audioA.setOfferDtls(true);
        Stream audioB = audio(true), videoB = video(), dataB = data();
        // a's server name does not resolve: the link comes up on host candidates
        Conference a = conference("no-such-host.invalid:3478", new Stream[] { dataA, videoA, audioA });
        // b lists its streams in a different order from a; the lines asserted below show they
        // still pair up by type.
        Conference b = conference(null, new Stream[] { audioB, videoB, dataB });
        // the answer carries its candidates in the SDP; the offer's come one by one
        b.setCandidateMode(CandidateMode.Early);
        // Both ends use the same generated certificate.
        Certificate certificate = Certificate.generateCertificate();
        a.setDtlsCertificate(certificate);
        b.setDtlsCertificate(certificate);
        PairedSignalProvider.pair(a, b);
        // received = 7 is the 3 messages at a (b audio, b video, b data) plus the 4 at b (a audio,
        // a audio 2, a video, a data).
        CountDownLatch up = new CountDownLatch(2), received = new CountDownLatch(7), down = new CountDownLatch(2);
        Events eventsA = new Events(a, up, received, down), eventsB = new Events(b, up, received, down);

        assertTrue(a.link("b"));
        assertTrue(up.await(15, TimeUnit.SECONDS));

        // An unknown peer id yields -1.
        assertEquals(-1, a.sendRTP(audioA, audioA.getFormats()[0], new RTPPacket(new byte[1]), "nobody"));
        assertTrue(a.sendRTP(audioA, audioA.getFormats()[0], new RTPPacket("a audio".getBytes()), "b") > 0);
        // the next packet is numbered after the first
        assertTrue(a.sendRTP(audioA, audioA.getFormats()[0], new RTPPacket("a audio 2".getBytes()), "b") > 0);
        assertTrue(a.sendRTP(videoA, videoA.getFormats()[0], new RTPPacket("a video".getBytes()), "b") > 0);
        // Without a peer id, the packet goes to every link.
        b.sendRTP(audioB, audioB.getFormats()[0], new RTPPacket("b audio".getBytes()));
        b.sendRTP(videoB, videoB.getFormats()[0], new RTPPacket("b video".getBytes()));
        List<String> acknowledged = Collections.synchronizedList(new ArrayList<String>());
        a.sendSCTP(message(dataA, 1, "a data", acknowledged));
        assertTrue(b.sendSCTP(message(dataB, 2, "b data", acknowledged), "a"));
        assertTrue(received.await(10, TimeUnit.SECONDS));
        assertTrue(a.sendRTCP(audioA, new RTCPPacket[] { new RTCPPliPacket() }, "b") > 0);
        // Only a's audio stream records RTCP. b receives the PLI on its ordinary stream, so no
        // receive line appears.
        assertTrue(rtcp.contains("send RTCPPliPacket"));
        assertFalse(rtcp.contains("receive RTCPPliPacket"));

        // Sorted because RTP and SCTP deliveries arrive in no fixed order.
        Collections.sort(eventsA.lines);
        Collections.sort(eventsB.lines);
        // the video format had no payload type: the link numbered it from 96
        assertEquals("[rtp Audio 0 b audio, rtp Video 96 b video, sctp 2 b data]", eventsA.lines.toString());
        assertEquals("[rtp Audio 0 a audio, rtp Audio 0 a audio 2, rtp Video 96 a video, sctp 1 a data]", eventsB.lines.toString());
        // Waits up to 50 × 100 ms = 5 s for both acknowledgements.
        for (int i = 0; i < 50 && acknowledged.size() < 2; i++)
        {
            Thread.sleep(100);
        }
        Collections.sort(acknowledged);
        assertEquals("[a b data, b a data]", acknowledged.toString());
        assertNotNull(eventsA.ups.get(0).getRemoteDtlsCertificate());
        // The link came up on host candidates, so it is not relayed.
        assertEquals(Boolean.FALSE, eventsA.ups.get(0).getIsRelayed());

        assertTrue(a.unlink("b", "bye"));
        assertTrue(down.await(10, TimeUnit.SECONDS));
        // After sorting, a has 3 lines and b has 4, so each down line lands at index 3 and index 4
        // respectively.
        assertEquals("down bye Unlink invoked. (bye)", eventsA.lines.get(3));
        assertEquals("down bye Link closed. (bye)", eventsB.lines.get(4));
        assertEquals(0, a.getLinks().length);
        // the peer drops its link right after raising down
        for (int i = 0; i < 50 && b.isLinked("a"); i++)
        {
            // Polls up to 50 × 20 ms = 1 s.
            Thread.sleep(20);
        }
        assertEquals(0, b.getLinks().length);
    }

    @Test(timeout = 30000)
    public void linkThroughTurnServerComesUpOnRelayedCandidates() throws Exception
    {
        server = new Server();
        // Returns the password for "alice"; any other user gets null.
        server.enableRelay(new SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult>() { public RelayAuthenticateResult invoke(RelayAuthenticateArgs e) {
            return "alice".equals(e.getUsername()) ? new RelayAuthenticateResult("secret") : null;
        } });
        // Port 0 lets the system choose, and getLocalPort reads back the port actually chosen.
        server.start("127.0.0.1", 0);
        String serverAddress = "127.0.0.1:" + server.getLocalPort();
        Stream audioA = audio(false), audioB = audio(false);
        Conference a = conference(serverAddress, new Stream[] { audioA });
        Conference b = conference(serverAddress, new Stream[] { audioB });
        for (Conference conference : conferences)
        {
            conference.setRelayUsername("alice");
            conference.setRelayPassword("secret");
            // only relayed candidates are signalled, so every pair ends at a relayed address
            conference.setSuppressPrivateCandidates(true);
            conference.setSuppressPublicCandidates(true);
        }
        PairedSignalProvider.pair(a, b);
        CountDownLatch up = new CountDownLatch(2), received = new CountDownLatch(2), down = new CountDownLatch(2);
        Events eventsA = new Events(a, up, received, down), eventsB = new Events(b, up, received, down);

        a.link("b");
        // Allows 20 s because the relay allocations must complete before the link comes up.
        assertTrue(up.await(20, TimeUnit.SECONDS));
        a.sendRTP(audioA, audioA.getFormats()[0], new RTPPacket("through the relay".getBytes()));
        b.sendRTP(audioB, audioB.getFormats()[0], new RTPPacket("back through it".getBytes()));
        assertTrue(received.await(10, TimeUnit.SECONDS));

        assertEquals("[rtp Audio 0 back through it]", eventsA.lines.toString());
        assertEquals("[rtp Audio 0 through the relay]", eventsB.lines.toString());
        for (Link link : new Link[] { eventsA.ups.get(0), eventsB.ups.get(0) })
        {
            assertTrue(link.getIsRelayed());
            // Every remote candidate on the link must be a relayed one.
            for (CandidateType type : link.getRemoteCandidateTypes())
            {
                assertEquals(CandidateType.Relay, type);
            }
            assertEquals(CandidateType.Relay, link.getAllRemoteCandidateTypes()[0]);
        }
    }

    @Test(timeout = 20000)
    public void streamsWithoutACommonEncryptionModeTimeTheLinkOut() throws Exception
    {
        Stream sdes = audio(false);
        // a allows only Default encryption, while b's stream allows only Null.
        sdes.setEncryptionModes(new EncryptionMode[] { EncryptionMode.Default });
        Conference a = conference(null, new Stream[] { sdes });
        Conference b = conference(null, new Stream[] { audio(false) });
        // A 2 s timeout lets both links time out well within the 10 s latch wait.
        a.setTimeout(2000);
        b.setTimeout(2000);
        PairedSignalProvider.pair(a, b);
        // up starts at 1, so a single link-up would bring it to 0; down expects one event per
        // side.
        CountDownLatch up = new CountDownLatch(1), down = new CountDownLatch(2);
        final List<String> reasons = Collections.synchronizedList(new ArrayList<String>());
        SingleAction<LinkDownArgs> onDown = new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs e) {
            reasons.add(e.getReason() + " " + e.getTimedOut());
        } };
        a.addOnLinkDown(onDown);
        b.addOnLinkDown(onDown);
        // A received latch of 0 means no data is expected; these Events only count up and down.
        new Events(a, up, new CountDownLatch(0), down);
        new Events(b, up, new CountDownLatch(0), down);

        a.link("b");

        // b answers the SDES-only offer with a disabled stream, so no candidate is ever gathered
        assertTrue(down.await(10, TimeUnit.SECONDS));
        // A count still at 1 shows that no link ever came up.
        assertEquals(1, up.getCount());
        // The same handler is registered on both sides, so the list collects two reasons.
        assertEquals("[Link timed out. true, Link timed out. true]", reasons.toString());
    }

    @Test(timeout = 5000)
    public void serverAddressesSplitAtThePortAndUnopenedLinksRefuseToSend() throws Exception
    {
        Stream stream = audio(false);
        Conference conference = new Conference("127.0.0.1:5000", stream);
        // The port is parsed from after the colon.
        assertEquals(5000, conference.getServerPort());
        conference.setServerPort(5001);
        assertEquals("127.0.0.1:5001", conference.getServerAddress());
        // Without a port, the server port is 3478.
        assertEquals(3478, new Conference("127.0.0.1", stream).getServerPort());
        // In the bracketed IPv6 form the port follows the closing bracket, and setServerPort keeps
        // the brackets.
        Conference ipv6 = new Conference("[::1]:5002", stream);
        assertEquals(5002, ipv6.getServerPort());
        ipv6.setServerPort(5003);
        assertEquals("[::1]:5003", ipv6.getServerAddress());

        // A bare Link that was never initialised or opened.
        Link link = new Link();
        final List<String> failures = new ArrayList<String>();
        SendSCTPArgs args = new SendSCTPArgs(stream, 0, new SCTPMessage(new byte[1]));
        args.setOnFailure(new SingleAction<SendSCTPFailureArgs>() { public void invoke(SendSCTPFailureArgs e) {
            failures.add(e.getException().getMessage());
        } });
        // The failure arrives through the callback rather than as an exception. The assertion
        // right after relies on the callback having run before sendSCTP returns.
        link.sendSCTP(args);
        assertEquals("[Link is not open.]", failures.toString());
        // sendRTP on an unopened link returns -1.
        assertEquals(-1, link.sendRTP(stream, stream.getFormats()[0], new RTPPacket(new byte[1])));
        try
        {
            link.createOffer(new CreateArgs());
            fail();
        }
        catch (Exception ex)
        {
            assertEquals("Link must be initialized before an offer/answer can be created.", ex.getMessage());
        }
    }
}

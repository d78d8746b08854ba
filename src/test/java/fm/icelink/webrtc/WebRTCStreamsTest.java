/*
 * Runs two Conference objects in one process, paired through PairedSignalProvider and linked over
 * loopback, and checks that media crosses the link. link() builds both conferences, records them
 * for tearDown and waits for a link-up event on each side. One test sends text on data channels
 * both ways, including a message that spans several packets and one on a channel that only one
 * side declares. The other raises video frames from a capture provider that has no device and
 * waits for one to reach the peer's render provider with its size and colour roughly intact.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.DoubleAction;
import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.LinkUpArgs;
import fm.icelink.PairedSignalProvider;
import fm.icelink.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Two conferences in one process, linked on 127.0.0.1, with webrtc streams.
 */
public class WebRTCStreamsTest {

    /**
     * Every conference a test creates, so that tearDown can unlink and unpair each one even after
     * a failed assertion.
     */
    private final List<Conference> conferences = new ArrayList<Conference>();

    @After
    public void tearDown() throws Exception {
        for (Conference conference : conferences) {
            conference.unlinkAll();
            PairedSignalProvider.shutdown(conference);
        }
    }

    /**
     * Links a conference with stream a to one with stream b and waits until both links are up.
     */
    private void link(Stream a, Stream b) throws Exception {
        Conference conferenceA = new Conference(new Stream[] { a });
        Conference conferenceB = new Conference(new Stream[] { b });
        // Counted down by the link-up handler of either conference; reaching zero means both sides
        // reported a link.
        final CountDownLatch up = new CountDownLatch(2);
        for (Conference conference : new Conference[] { conferenceA, conferenceB }) {
            conference.setPrivateIPAddress("127.0.0.1");
            conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { up.countDown(); } });
            conferences.add(conference);
        }
        PairedSignalProvider.pair(conferenceA, conferenceB);
        // Only conference A starts the link, to the peer id "b".
        assertTrue(conferenceA.link("b"));
        assertTrue(up.await(15, TimeUnit.SECONDS));
    }

    @Test(timeout = 30000)
    public void dataChannelStreamsExchangeTextBothWays() throws Exception {
        DataChannelInfo chatA = new DataChannelInfo("chat"), filesA = new DataChannelInfo("files"), chatB = new DataChannelInfo("chat");
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // One handler serves both sides and records the remote peer's id, so each queued entry
        // shows which way the message went.
        DoubleAction<Link, String> onReceive = new DoubleAction<Link, String>() {
            public void invoke(Link link, String message) {
                received.add(link.getPeerId() + ": " + message);
            }
        };
        chatA.addOnReceive(onReceive);
        chatB.addOnReceive(onReceive);
        link(new DataChannelStream(new DataChannelInfo[] { chatA, filesA }), new DataChannelStream(chatB));

        StringBuilder longMessage = new StringBuilder();
        // About 4,000 characters, with an accented character on every line.
        for (int i = 0; i < 400; i++) {
            longMessage.append("line ").append(i).append(" \u00e9\n");
        }
        assertEquals(1, chatA.send("hello from a"));
        assertEquals("a: hello from a", received.poll(5, TimeUnit.SECONDS));
        assertEquals(1, chatB.send("hello from b"));
        assertEquals("b: hello from b", received.poll(5, TimeUnit.SECONDS));
        // Several packets make one message; a channel the peer does not have reaches nobody.
        assertEquals(1, filesA.send("not for b"));
        assertEquals(1, chatB.send(longMessage.toString()));
        assertEquals("b: " + longMessage, received.poll(5, TimeUnit.SECONDS));
        // Nothing else arrives within 300 ms, so the message on the files channel went nowhere.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 30000)
    public void videoStreamCarriesJpegFramesToThePeersRenderProvider() throws Exception {
        VideoStream.registerJpegCodec();
        // A capture provider with no device: frames come only from raiseFrame below.
        VideoCaptureProvider camera = new VideoCaptureProvider() {
            public boolean start() { return true; }
            public void stop() { }
        };
        final LinkedBlockingQueue<VideoBuffer> shown = new LinkedBlockingQueue<VideoBuffer>();
        final VideoRenderProvider screen = new VideoRenderProvider() {
            public void initialize(VideoRenderInitializeArgs renderArgs) { }
            public void render(VideoBuffer frame) { shown.add(frame); }
            public void destroy() { }
        };
        LocalMediaStream localA = new LocalMediaStream(), localB = new LocalMediaStream();
        localA.addVideoTrack(MediaStreamTrack.fromVideoCapture(camera, true));
        // B's remote video goes to this render provider, which queues every frame it is given.
        localB.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {
            public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e) { return screen; }
        });
        link(new VideoStream(localA), new VideoStream(localB));

        // Frames leave the peer's jitter buffer once 100 ms of newer ones are in.
        int[] pixels = new int[64 * 48];
        // Sends a frame every 40 ms, up to ten of them, until one is shown; each frame's colour
        // differs slightly.
        for (int i = 0; i < 10 && shown.isEmpty(); i++) {
            java.util.Arrays.fill(pixels, 0x2040C0 + i);
            camera.raiseFrame(new VideoBuffer(64, 48, pixels.clone()));
            Thread.sleep(40);
        }
        VideoBuffer frame = shown.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
        // The centre pixel (row 24, column 32); JPEG may shift each channel by up to 4.
        int pixel = frame.getPixels()[64 * 24 + 32];
        assertEquals(0x20, pixel >> 16, 4);
        assertEquals(0x40, (pixel >> 8) & 0xFF, 4);
        assertEquals(0xC0, pixel & 0xFF, 4);
    }
}

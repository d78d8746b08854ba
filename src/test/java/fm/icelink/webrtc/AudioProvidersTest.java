/*
 * Exercises two audio providers. The first test feeds one 20 ms PCM frame into each of two sources
 * of a MixedAudioCaptureProvider, starts it, and checks that the first mixed frame sums samples
 * and saturates at 16-bit full scale, and that the next frame is silent. The second drives an
 * OggAudioRenderProvider with a fake codec that records frame lengths and returns a fixed packet.
 * It then parses the written file page by page, checking each page's CRC, the OpusHead and
 * OpusTags pages, the end flag and the final granule position.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.DoubleAction;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioProvidersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 10000)
    public void mixedAudioCaptureProviderMixesTwoSources() throws Exception {
        MixedAudioCaptureProvider mixed = new MixedAudioCaptureProvider();
        mixed.initialize(new AudioCaptureInitializeArgs());
        AudioCaptureProvider a = new SoundAudioCaptureProvider(), b = new SoundAudioCaptureProvider();
        mixed.getMixer().addSource(a);
        mixed.getMixer().addSource(b);
        // 20 ms at 48 kHz stereo is 1920 samples: the first half adds up, the second clips.
        a.raiseFrame(pcm(1920, 1000, 30000));
        b.raiseFrame(pcm(1920, 2000, 30000));

        // A blocking queue lets the test wait up to five seconds for each frame the running mixer
        // emits.
        final LinkedBlockingQueue<AudioBuffer> frames = new LinkedBlockingQueue<AudioBuffer>();
        mixed.addOnFrame(new DoubleAction<AudioCaptureProvider, AudioBuffer>() {
            public void invoke(AudioCaptureProvider provider, AudioBuffer frame) {
                frames.add(frame);
            }
        });
        assertTrue(mixed.start());
        AudioBuffer first = frames.poll(5, TimeUnit.SECONDS);
        AudioBuffer second = frames.poll(5, TimeUnit.SECONDS);
        mixed.stop();

        // 3840 bytes is 1920 samples of 16 bits. Samples 0 to 959 are 1000 + 2000 = 3000; samples
        // 960 to 1919 are 30000 + 30000 = 60000, which is above 32767 and so clips to the positive
        // limit.
        assertEquals(3840, first.getLength());
        assertEquals(3000, first.getSample(0));
        assertEquals(3000, first.getSample(959));
        assertEquals(32767, first.getSample(960));
        assertEquals(32767, first.getSample(1919));
        // The sources have nothing more: silence.
        assertEquals(0, second.getSample(0));
    }

    @Test
    public void oggAudioRenderProviderWritesOpusPagesWithCrc() throws Exception {
        final ArrayList<Integer> encodedLengths = new ArrayList<Integer>();
        AudioCodec codec = new AudioCodec() {
            public byte[] encode(AudioBuffer frame) {
                encodedLengths.add(frame.getLength());
                // TOC 0xFC: CELT 20 ms, stereo, one frame.
                return new byte[] { (byte)0xFC, 1, 2, 3 };
            }
        };
        String path = new File(folder.getRoot(), "call.ogg").getPath();
        try {
            // Constructing with a codec that has not been initialized must throw; the exception's
            // type is not checked.
            new OggAudioRenderProvider(path, codec);
            fail();
        }
        catch (Exception expected) {
        }
        // Opus encoder at 48 kHz with two channels, which the head page is checked against below.
        codec.initialize(CodecUsage.Encoder, "opus", 48000, 2);

        OggAudioRenderProvider provider = new OggAudioRenderProvider(path, codec);
        AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
        args.setClockRate(16000);
        args.setChannels(1);
        // Input is 16 kHz mono, so each 320-sample frame is 20 ms.
        provider.initializeInternal(args);
        // 20 ms at 16 kHz mono goes to the codec as 48 kHz stereo; a broken frame is dropped.
        provider.render(pcm(320, 100, 100));
        provider.render(new AudioBuffer(new byte[3], 0, 3));
        provider.render(pcm(320, 100, 100));
        provider.destroy();
        assertEquals(2, encodedLengths.size());
        // 960 stereo 16-bit samples is 3840 bytes; the second encoded frame may differ from that
        // by up to 8 bytes.
        assertEquals(960 * 4, encodedLengths.get(1), 8);

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        ArrayList<byte[]> pageBodies = new ArrayList<byte[]>();
        int flags = 0;
        long granule = 0;
        // Each Ogg page has a 27-byte header, then a lacing table whose entries add up to the body
        // length.
        while (file.hasRemaining()) {
            int start = file.position();
            assertEquals("OggS", new String(new byte[] { file.get(), file.get(), file.get(), file.get() }, "US-ASCII"));
            assertEquals(0, file.get());
            flags = file.get();
            granule = file.getLong();
            // Skips the serial number, page sequence number and checksum to reach the segment
            // count at byte 26.
            file.position(start + 26);
            int segments = file.get() & 0xFF, length = 0;
            for (int i = 0; i < segments; i++) {
                length += file.get() & 0xFF;
            }
            byte[] page = new byte[file.position() - start + length];
            file.position(start);
            file.get(page);
            // The checksum at bytes 22 to 25 is computed with that field zeroed, so it is read
            // first and then cleared.
            int crc = ByteBuffer.wrap(page, 22, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            page[22] = page[23] = page[24] = page[25] = 0;
            assertEquals(crc, oggCrc(page));
            // The first page carries only the beginning-of-stream flag.
            if (pageBodies.isEmpty()) {
                assertEquals(0x02, flags);
            }
            // The body is the last length bytes of the page, after the lacing table.
            pageBodies.add(java.util.Arrays.copyOfRange(page, page.length - length, page.length));
        }
        // Head page, tags page, then a single audio page that holds both encoded packets.
        assertEquals(3, pageBodies.size());
        byte[] head = pageBodies.get(0);
        assertEquals("OpusHead", new String(head, 0, 8, "US-ASCII"));
        // Byte 9 of OpusHead is the channel count, and bytes 12 to 15 are the input sample rate.
        assertEquals(2, head[9]);
        assertEquals(48000, ByteBuffer.wrap(head, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals("OpusTags", new String(pageBodies.get(1), 0, 8, "US-ASCII"));
        // flags still holds the last page's header type: end of stream only.
        assertEquals(0x04, flags);
        // The granule counts 48 kHz samples per channel, so two 20 ms packets give 2 × 960.
        assertEquals(2 * 960, granule);
        assertArrayEquals(new byte[] { (byte)0xFC, 1, 2, 3, (byte)0xFC, 1, 2, 3 }, pageBodies.get(2));
    }

    /**
     * Builds little-endian 16-bit PCM; for example, 1920 samples gives 960 of firstHalf, then 960
     * of secondHalf.
     */
    private static AudioBuffer pcm(int samples, int firstHalf, int secondHalf) {
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int value = (i < samples / 2) ? firstHalf : secondHalf;
            data[2 * i] = (byte)value;
            data[2 * i + 1] = (byte)(value >> 8);
        }
        return new AudioBuffer(data, 0, data.length);
    }

    /**
     * MSB-first CRC-32 over the whole page, starting from zero with no reflection or final
     * inversion, as the Ogg page checksum is defined.
     */
    private static int oggCrc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}

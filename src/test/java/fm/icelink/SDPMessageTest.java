/*
 * Parses a full offer with audio, video and a data channel, then checks that toString prints the
 * exact CRLF text back. It then reads typed attributes by their index and checks the values
 * decoded from the candidate, crypto and sctpmap lines. The second test feeds in lines that break
 * the syntax and expects parse to throw for each one.
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SDPMessageTest
{
    /**
     * Lines end in CRLF, and this is the exact text toString must reproduce.
     */
    private static final String OFFER = "v=0\r\n"
        + "o=- 4611731400430051336 2 IN IP4 127.0.0.1\r\n"
        + "s=IceLink\r\n"
        + "t=0 0\r\n"
        + "a=ice-ufrag:F7gI\r\n"
        + "a=ice-pwd:x9cml/YzichV2+XlhiMu8g\r\n"
        + "m=audio 49170 RTP/SAVPF 111 0\r\n"
        + "c=IN IP4 127.0.0.1\r\n"
        + "a=rtcp:49171 IN IP4 127.0.0.1\r\n"
        + "a=candidate:1 1 udp 2122260223 127.0.0.1 49170 typ host generation 0\r\n"
        + "a=sendrecv\r\n"
        + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:PS1uQCVeeCFCanVmcjkpPywjNWhcYD0mXXtxaVBR\r\n"
        + "a=rtpmap:111 opus/48000/2\r\n"
        + "a=ssrc:1234 cname:peer\r\n"
        + "m=video 9 RTP/AVPF 100\r\n"
        + "c=IN IP4 0.0.0.0\r\n"
        + "a=rtpmap:100 VP8/90000\r\n"
        + "a=rtcp-fb:100 nack pli\r\n"
        + "a=fmtp:100 max-fs=12288;max-fr=60\r\n"
        + "a=recvonly\r\n"
        + "m=application 9 DTLS/SCTP 5000\r\n"
        + "c=IN IP4 0.0.0.0\r\n"
        + "a=fingerprint:sha-256 4A:AD:B9:B1:3F:82\r\n"
        + "a=setup:actpass\r\n"
        + "a=sctpmap:5000 webrtc-datachannel 1024\r\n"
        + "a=x-unknown:kept as is\r\n";

    @Test
    public void offerWithAudioVideoAndApplicationParsesAndPrintsBack() throws Exception
    {
        // The input uses bare LF endings while the output must use CRLF, so parse accepts either
        // and toString writes CRLF.
        SDPMessage message = SDPMessage.parse(OFFER.replace("\r\n", "\n"));
        assertEquals(OFFER, message.toString());

        SDPMediaDescription[] media = message.getMediaDescriptions();
        assertEquals(3, media.length);
        // The SAVPF profile maps to RtpMode.Extended.
        assertEquals(RtpMode.Extended, SDPRtpAvpMedia.toRtpMode(media[0].getMedia().getTransportProtocol()));
        assertEquals("111 0", media[0].getMedia().getFormatDescription());
        // The c= line is not counted, so the audio attributes are rtcp 0, candidate 1, sendrecv 2,
        // crypto 3 and so on.
        SDPCandidateAttribute candidate = (SDPCandidateAttribute)media[0].getMediaAttributes()[1];
        assertEquals(49170, candidate.getPort());
        SDPCryptoAttribute crypto = (SDPCryptoAttribute)media[0].getMediaAttributes()[3];
        assertEquals(EncryptionMode.Default, SDPCryptoSuite.getEncryptionMode(crypto.getCryptoSuite()));
        // The inline value splits into a 16-byte key and a 14-byte salt, 30 bytes in all.
        assertEquals(16, crypto.getKey().length);
        assertEquals(14, crypto.getSalt().length);
        // Video attributes are rtpmap 0, rtcp-fb 1, fmtp 2 and recvonly 3.
        assertTrue(media[1].getMediaAttributes()[3] instanceof SDPReceiveOnlyAttribute);
        assertTrue(media[2].getMedia() instanceof SDPSctpMedia);
        // Application attributes are fingerprint 0, setup 1 and sctpmap 2.
        assertEquals(1024, ((SDPSctpMapAttribute)media[2].getMediaAttributes()[2]).getStreams());
        assertEquals("F7gI", ((SDPIceUfragAttribute)message.getSessionAttributes()[0]).getUfrag());
        // a static payload type without rtpmap resolves from the registered table
        assertEquals("PCMU", SDPRtpMapAttribute.fromRegisteredPayloadType(0).getEncodingName());
    }

    @Test
    public void malformedLinesAreRefused()
    {
        String[] bad = {
            "m=audio 9 RTP/AVP 0\r\n",                                           // no origin first
            OFFER.replace("a=rtpmap:100 VP8/90000", "a=rtpmap:100 VP8"),         // no clock rate
            OFFER.replace("typ host", "host"),                                    // no candidate type
            OFFER.replace("s=IceLink", "sIceLink")                                // not type=value
        };
        for (String text : bad)
        {
            try
            {
                SDPMessage.parse(text);
                // fail throws AssertionError, an Error rather than an Exception, so the catch
                // below does not swallow it when parse wrongly succeeds.
                fail(text);
            }
            catch (Exception expected)
            {
            }
        }
    }
}

/*
 * Tests for the DTLS certificates and the handshake. Generated certificates are checked for
 * self-signing, SHA-1 and SHA-256 fingerprints over their DER bytes, and expiry after regeneration
 * with an earlier start. An IdnowCertificate is built from a fixed DER certificate and a PKCS#8
 * key in the test resources, and it must keep both after bad input. A client and server handshake
 * over an in-memory pipe whose two ends run on separate threads, then agree on an SRTP profile and
 * keying material and pass SCTP data. A client expecting the wrong fingerprint must fail.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.DoubleAction;
import fm.IntegerHolder;
import fm.SingleAction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric for android.util.Log, which IdnowCertificate logs through.
@RunWith(RobolectricTestRunner.class)
public class CertificateDtlsTest {

    @Test
    public void generatedCertificateIsSelfSignedAndFingerprintsItsDerBytes() throws Exception {
        Certificate certificate = Certificate.generateCertificate();
        byte[] der = certificate.getBytes();
        // Both fingerprints are plain digests of the certificate's DER encoding.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(der), certificate.getSha1Fingerprint());
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(der);
        assertArrayEquals(sha256, certificate.getSha256Fingerprint());
        // %064X pads to 64 uppercase hex digits, and the regex puts a colon after every pair
        // except the last. Bytes AB CD EF would become "AB:CD:EF".
        assertEquals(String.format("%064X", new java.math.BigInteger(1, sha256)).replaceAll("(..)(?!$)", "$1:"),
                certificate.toX509().getSha256FingerprintString());

        java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        // Verifying with its own public key shows the certificate is self-signed.
        x509.verify(x509.getPublicKey());
        assertEquals(certificate.getSubjectName(), certificate.getIssuerName());
        assertFalse(certificate.getIsExpired() || certificate.getIsExpiring());

        // 30 days of validity: from 29.5 days ago it is expiring, from 31 days ago expired.
        certificate.regenerate(new Date(System.currentTimeMillis() - 708L * 3600 * 1000));
        assertTrue(certificate.getIsExpiring());
        assertFalse(certificate.getIsExpired());
        // Regenerating yields new DER bytes, not just new dates.
        assertFalse(MessageDigest.isEqual(der, certificate.getBytes()));
        // 31 days back is past the 30-day validity, so the certificate now counts as expired.
        certificate.regenerate(new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        assertTrue(certificate.getIsExpired());
    }

    @Test
    public void idnowCertificateLoadsItsFixedCertificateAndKey() throws Exception {
        IdnowCertificate certificate = fixedCertificate();
        byte[] der = read("fixed-certificate.der");
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(der);
        assertEquals("Fixed", certificate.getSubjectName());
        // a name that ends with its CN, as the generated certificates' "CN=IceLink"
        IdnowCertificate generated = new IdnowCertificate();
        generated.setCertFromDER(Certificate.generateCertificate().getBytes());
        assertEquals("IceLink", generated.getIssuerName());
        assertArrayEquals(sha256, certificate.getSha256Fingerprint());
        // This format is lowercase and without colons, unlike the generated certificate's
        // colon-separated uppercase form.
        assertEquals(String.format("%064x", new java.math.BigInteger(1, sha256)), certificate.toX509().getSha256FingerprintString());
        // Kept so the key can be compared after the rejected setKey below.
        byte[] modulus = certificate.getKey().getModulus();

        // Bad DER or a bad key: refused, and the fixed certificate and key stay.
        try {
            certificate.setCertFromDER(new byte[] { 1, 2, 3 });
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            // A fresh RSAKey has no components set.
            certificate.setKey(new RSAKey());
            fail();
        } catch (RuntimeException expected) {
        }
        assertArrayEquals(der, certificate.getBytes());
        assertArrayEquals(modulus, certificate.getKey().getModulus());
    }

    @Test(timeout = 60000)
    public void dtlsClientAndServerHandshakeCheckFingerprintsAndAgreeOnSrtpKeys() throws Exception {
        Certificate clientCertificate = Certificate.generateCertificate();
        IdnowCertificate serverCertificate = fixedCertificate();
        // Lowercase without colons (IdnowX509Certificate) and RFC 4572 form (X509Certificate) both match.
        String serverFingerprint = serverCertificate.toX509().getSha256FingerprintString();
        String clientFingerprint = clientCertificate.toX509().getSha256FingerprintString();
        // Filled by the server's certificate callback through collect().
        LinkedBlockingQueue<byte[]> serverSawCertificate = new LinkedBlockingQueue<byte[]>();
        LinkedBlockingQueue<byte[]> serverReceived = new LinkedBlockingQueue<byte[]>();

        // Both SRTP protection profiles are read from SRTPProtectionProfile rather than written as
        // literals.
        int aes80 = SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80();
        int aes32 = SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32();
        DTLSClient client = new DTLSClient(clientCertificate, CipherSuite.values(), ProtocolVersion.Dtls10, "sha-256", serverFingerprint, StreamProtocol.Rtp, null);
        // The server accepts DTLS 1.0 through 1.2 and the client asks for 1.0.
        DTLSServer server = new DTLSServer(serverCertificate, CipherSuite.values(), ProtocolVersion.Dtls10, ProtocolVersion.Dtls12, "sha-256", clientFingerprint, StreamProtocol.Rtp, collect(serverSawCertificate));
        // The 0 entry in the client list matches nothing on the server, which lists aes80 first;
        // both ends end up with aes80, as asserted below.
        client.setSupportedSrtpProtectionProfiles(new int[] { 0, aes32, aes80 });
        server.setSupportedSrtpProtectionProfiles(new int[] { aes80, aes32 });
        server.setSctpReceiveCallback(new DoubleAction<byte[], IntegerHolder>() {
            public void invoke(byte[] data, IntegerHolder length) {
                // Copies only length bytes, since the delivered array may be longer than the
                // message.
                serverReceived.add(java.util.Arrays.copyOf(data, length.getValue()));
            }
        });
        assertTrue(handshake(client, server));
        // poll without a timeout requires the certificate to be queued already when the handshake
        // returns.
        assertArrayEquals(clientCertificate.getBytes(), serverSawCertificate.poll());
        assertEquals(aes80, client.getSelectedSrtpProtectionProfile());
        assertEquals(aes80, server.getSelectedSrtpProtectionProfile());
        // For AES128_CM_HMAC_SHA1_80 that is 2 × (16-byte key + 14-byte salt) = 60 bytes.
        assertEquals(60, client.getKeyingMaterial().length);
        assertArrayEquals(client.getKeyingMaterial(), server.getKeyingMaterial());
        client.send(new byte[] { 7, 8, 9 });
        // Waits up to 10 s because SCTP data reaches the callback asynchronously.
        assertArrayEquals(new byte[] { 7, 8, 9 }, serverReceived.poll(10, TimeUnit.SECONDS));
        client.close();
        server.close();

        // A DTLS 1.2 client expecting another certificate refuses the server's.
        DTLSClient wrongClient = new DTLSClient(clientCertificate, CipherSuite.values(), ProtocolVersion.Dtls12, "sha-256", clientFingerprint, StreamProtocol.Rtp, null);
        // This server expects no particular client fingerprint (null) and runs SCTP.
        DTLSServer otherServer = new DTLSServer(serverCertificate, CipherSuite.values(), ProtocolVersion.Dtls10, ProtocolVersion.Dtls12, "sha-256", null, StreamProtocol.Sctp, null);
        // The client was given its own certificate's fingerprint as the expected one, which the
        // server's fixed certificate does not match.
        assertFalse(handshake(wrongClient, otherServer));
        wrongClient.close();
        otherServer.close();
    }

    /** Runs both ends over an in-memory pipe; true when both succeed. */
    private static boolean handshake(final DTLSClient client, final DTLSServer server) throws Exception {
        // A one-element array lets the anonymous Runnable store its result, which is read after
        // the join.
        final boolean[] serverOpened = new boolean[1];
        Thread serverThread = new Thread(new Runnable() {
            public void run() {
                // Each end's send callback feeds the other end's receive, forming the pipe. The
                // server opens on its own thread so both opens run at the same time.
                serverOpened[0] = server.open(new SingleAction<byte[]>() {
                    public void invoke(byte[] data) {
                        client.receive(data);
                    }
                });
            }
        });
        serverThread.start();
        boolean clientOpened = client.open(new SingleAction<byte[]>() {
            public void invoke(byte[] data) {
                server.receive(data);
            }
        });
        // If the server thread is still running after 40 s, serverOpened[0] stays false and the
        // handshake counts as failed.
        serverThread.join(40000);
        return clientOpened && serverOpened[0];
    }

    private static SingleAction<byte[]> collect(final LinkedBlockingQueue<byte[]> queue) {
        return new SingleAction<byte[]>() {
            public void invoke(byte[] data) {
                queue.add(data);
            }
        };
    }

    /** The fixed certificate and key as an app hands them to IdnowCertificate. */
    private static IdnowCertificate fixedCertificate() throws Exception {
        // Parsing as a CRT key exposes all eight components that RSAKey takes.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read("fixed-key.der")));
        RSAKey rsaKey = new RSAKey();
        // BigInteger.toByteArray is big-endian two's complement and may carry a leading zero byte
        // when the top bit is set.
        rsaKey.setModulus(key.getModulus().toByteArray());
        rsaKey.setPublicExponent(key.getPublicExponent().toByteArray());
        rsaKey.setPrivateExponent(key.getPrivateExponent().toByteArray());
        rsaKey.setPrime1(key.getPrimeP().toByteArray());
        rsaKey.setPrime2(key.getPrimeQ().toByteArray());
        rsaKey.setExponent1(key.getPrimeExponentP().toByteArray());
        rsaKey.setExponent2(key.getPrimeExponentQ().toByteArray());
        rsaKey.setCoefficient(key.getCrtCoefficient().toByteArray());
        IdnowCertificate certificate = new IdnowCertificate();
        certificate.setCertFromDER(read("fixed-certificate.der"));
        certificate.setKey(rsaKey);
        return certificate;
    }

    private static byte[] read(String name) throws Exception {
        // Without a leading slash the name resolves relative to the fm/icelink package.
        InputStream in = CertificateDtlsTest.class.getResourceAsStream(name);
        assertNotNull(name, in);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream; with a non-empty buffer it does not return 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

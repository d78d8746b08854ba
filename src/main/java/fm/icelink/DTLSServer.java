/*
 * Runs the server side of the DTLS handshake: handshake accepts an inner Server over the
 * endpoint's datagram transport. Server answers BouncyCastle's hooks by delegating to
 * DTLSEndpoint: the version range, cipher suites without the ECDSA ones, an SRTP profile chosen in
 * processClientExtensions, a certificate request whose reply is checked against the remote
 * fingerprint, and RSA credentials for signing or decrypting. The profile chosen while the
 * client's hello is processed is the one getServerExtensions later echoes, so that order matters.
 * Keying material is exported once the handshake completes and is read from the endpoint.
 */
package fm.icelink;

import fm.SingleAction;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.TlsCredentialedDecryptor;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedDecryptor;

/**
 * The DTLS server (the Passive side of a stream). It accepts the DTLS versions from the given
 * minimum to the given maximum, asks the client for its certificate, and picks the first of its
 * supported SRTP profiles that the client offers.
 */
public class DTLSServer extends DTLSEndpoint
{
    private ProtocolVersion _minVersion;
    private ProtocolVersion _maxVersion;

    public DTLSServer(Certificate certificate, CipherSuite[] cipherSuites, ProtocolVersion minVersion, ProtocolVersion maxVersion, String remoteFingerprintAlgorithm, String remoteFingerprint, StreamProtocol protocol, SingleAction<byte[]> onRemoteCertificate)
    {
        super(certificate, cipherSuites, remoteFingerprintAlgorithm, remoteFingerprint, onRemoteCertificate);
        _minVersion = minVersion;
        _maxVersion = maxVersion;
    }

    DTLSTransport handshake(DatagramTransport transport) throws IOException
    {
        return new DTLSServerProtocol().accept(new Server(), transport);
    }

    private static org.bouncycastle.tls.ProtocolVersion toTls(ProtocolVersion version)
    {
        // Dtls10 maps to DTLS 1.0; every other value maps to 1.2.
        return (version == ProtocolVersion.Dtls10) ? org.bouncycastle.tls.ProtocolVersion.DTLSv10 : org.bouncycastle.tls.ProtocolVersion.DTLSv12;
    }

    private class Server extends DefaultTlsServer
    {
        Server()
        {
            super(_crypto);
        }

        protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions()
        {
            // For example, a minimum of Dtls10 and a maximum of Dtls12 accept DTLS 1.2 and 1.0.
            return toTls(_maxVersion).downTo(toTls(_minVersion));
        }

        /**
         * The local certificate is an RSA one, so ECDSA suites are not selectable.
         */
        protected int[] getSupportedCipherSuites()
        {
            int[] cipherSuites = getLocalCipherSuites();
            // Fills an array of the full length, then trims it to count. Twelve usable suites
            // yield ten.
            int[] selectable = new int[cipherSuites.length];
            int count = 0;
            for (int cipherSuite : cipherSuites)
            {
                if (cipherSuite != CipherSuite.EcdheEcdsaAes128Sha.getAssignedValue() && cipherSuite != CipherSuite.EcdheEcdsaAes128GcmSha256.getAssignedValue())
                {
                    selectable[count++] = cipherSuite;
                }
            }
            int[] result = new int[count];
            System.arraycopy(selectable, 0, result, 0, count);
            return result;
        }

        public int getHandshakeTimeoutMillis()
        {
            return DTLSServer.this.getHandshakeTimeoutMillis();
        }

        public void processClientExtensions(Hashtable clientExtensions) throws IOException
        {
            super.processClientExtensions(clientExtensions);
            int[] offered = getSrtpProtectionProfiles(clientExtensions);
            // A client without use_srtp leaves the selection at 0, so no profile is echoed back.
            if (offered != null)
            {
                for (int profile : getSupportedSrtpProtectionProfiles())
                {
                    // The 0 check makes the first match in local preference order win. With
                    // supported [1, 7] and offered [7, 1], profile 1 is chosen.
                    if (getSelectedSrtpProtectionProfile() == 0 && contains(offered, profile))
                    {
                        setSelectedSrtpProtectionProfile(profile);
                    }
                }
            }
        }

        public Hashtable getServerExtensions() throws IOException
        {
            Hashtable extensions = super.getServerExtensions();
            // Exactly one profile is echoed, the form DTLSClient accepts.
            if (getSelectedSrtpProtectionProfile() != 0)
            {
                addSrtpProtectionProfiles(extensions, new int[] { getSelectedSrtpProtectionProfile() });
            }
            return extensions;
        }

        public CertificateRequest getCertificateRequest()
        {
            // Only DTLS 1.2 carries a signature-algorithm list, so earlier versions pass null. The
            // null authorities list names no certificate authorities, so the client may send any
            // certificate.
            Vector signatureAlgorithms = TlsUtils.isTLSv12(context) ? TlsUtils.getDefaultSupportedSignatureAlgorithms(context) : null;
            return new CertificateRequest(new short[] { ClientCertificateType.rsa_sign, ClientCertificateType.ecdsa_sign }, signatureAlgorithms, null);
        }

        public void notifyClientCertificate(org.bouncycastle.tls.Certificate clientCertificate) throws IOException
        {
            // An empty chain is refused when a fingerprint is expected, and any certificate is
            // taken when none is.
            verifyRemoteCertificate(clientCertificate);
        }

        protected TlsCredentialedSigner getRSASignerCredentials() throws IOException
        {
            // Signs the key exchange for the RSA-authenticated DH and ECDHE suites.
            return getSignerCredentials(context);
        }

        protected TlsCredentialedDecryptor getRSAEncryptionCredentials() throws IOException
        {
            try
            {
                // For plain RSA key exchange the client encrypts the premaster secret to this
                // certificate's key. Failures are wrapped in IOException so the handshake fails
                // instead of throwing something else.
                return new BcDefaultTlsCredentialedDecryptor(_crypto, getLocalCertificate(), Certificate.getPrivateKeyParameters(getLocalKey()));
            }
            catch (Exception ex)
            {
                throw new IOException(ex);
            }
        }

        public void notifyHandshakeComplete() throws IOException
        {
            super.notifyHandshakeComplete();
            // Exported after super, as on the client, so both sides derive the same 60 bytes.
            exportKeyingMaterial(context);
        }

        public void notifyConnectionClosed()
        {
            super.notifyConnectionClosed();
            // Marks the endpoint closed so the reader thread exits.
            DTLSServer.this.notifyConnectionClosed();
        }
    }

    /**
     * Linear scan; an empty array yields false.
     */
    private static boolean contains(int[] values, int value)
    {
        for (int v : values)
        {
            if (v == value)
            {
                return true;
            }
        }
        return false;
    }
}

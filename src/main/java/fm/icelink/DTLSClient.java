/*
 * Runs the client side of the DTLS handshake in BouncyCastle: handshake connects an inner Client
 * over the datagram transport DTLSEndpoint supplies and returns the connected transport. Client
 * overrides the hooks BouncyCastle calls during the handshake. Each hook delegates to DTLSEndpoint
 * for cipher suites, SRTP profiles, certificate checks, credentials and keying material, so all
 * negotiated state lives in the endpoint, where the caller reads it after open returns. The
 * use_srtp extension is offered only when profiles are configured, and the choice is taken from
 * the server's reply.
 */
package fm.icelink;

import fm.SingleAction;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;

/**
 * The DTLS client (the Active side of a stream). It offers the DTLS versions from 1.0 up to the
 * given one, the given cipher suites and the supported SRTP profiles, and authenticates with the
 * local certificate.
 */
public class DTLSClient extends DTLSEndpoint
{
    private ProtocolVersion _version;

    public DTLSClient(Certificate certificate, CipherSuite[] cipherSuites, ProtocolVersion version, String remoteFingerprintAlgorithm, String remoteFingerprint, StreamProtocol protocol, SingleAction<byte[]> onRemoteCertificate)
    {
        super(certificate, cipherSuites, remoteFingerprintAlgorithm, remoteFingerprint, onRemoteCertificate);
        _version = version;
    }

    DTLSTransport handshake(DatagramTransport transport) throws IOException
    {
        return new DTLSClientProtocol().connect(new Client(), transport);
    }

    private class Client extends DefaultTlsClient
    {
        Client()
        {
            // Sharing the endpoint's crypto instance keeps the handshake, the certificate from
            // getLocalCertificate and the signer from getSignerCredentials on one provider.
            super(_crypto);
        }

        protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions()
        {
            // Dtls10 offers DTLS 1.0 only. Any other value offers DTLS 1.2 down to 1.0, so the
            // server may still settle on 1.0.
            org.bouncycastle.tls.ProtocolVersion max = (_version == ProtocolVersion.Dtls10) ? org.bouncycastle.tls.ProtocolVersion.DTLSv10 : org.bouncycastle.tls.ProtocolVersion.DTLSv12;
            return max.downTo(org.bouncycastle.tls.ProtocolVersion.DTLSv10);
        }

        protected int[] getSupportedCipherSuites()
        {
            return getLocalCipherSuites();
        }

        public int getHandshakeTimeoutMillis()
        {
            return DTLSClient.this.getHandshakeTimeoutMillis();
        }

        public Hashtable getClientExtensions() throws IOException
        {
            Hashtable extensions = super.getClientExtensions();
            // With no profiles configured, the hello carries no use_srtp extension and the
            // selected profile stays 0.
            if (getSupportedSrtpProtectionProfiles().length > 0)
            {
                addSrtpProtectionProfiles(extensions, getSupportedSrtpProtectionProfiles());
            }
            return extensions;
        }

        public void processServerExtensions(Hashtable serverExtensions) throws IOException
        {
            super.processServerExtensions(serverExtensions);
            int[] profiles = getSrtpProtectionProfiles(serverExtensions);
            // Only a reply naming exactly one profile is taken. None, or several, leaves the
            // selection at 0.
            if (profiles != null && profiles.length == 1)
            {
                setSelectedSrtpProtectionProfile(profiles[0]);
            }
        }

        public TlsAuthentication getAuthentication()
        {
            return new TlsAuthentication()
            {
                public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException
                {
                    // A mismatch with the SDP fingerprint throws a fatal alert here, which aborts
                    // the handshake before any keys are used.
                    verifyRemoteCertificate(serverCertificate.getCertificate());
                }

                public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException
                {
                    // The client answers any certificate request with its own certificate,
                    // whatever types or algorithms the request lists.
                    return getSignerCredentials(context);
                }
            };
        }

        public void notifyHandshakeComplete() throws IOException
        {
            super.notifyHandshakeComplete();
            // Export runs after super so the handshake's secrets are in place. getKeyingMaterial
            // stays null until this point.
            exportKeyingMaterial(context);
        }

        public void notifyConnectionClosed()
        {
            super.notifyConnectionClosed();
            // Marking the endpoint closed lets the application-data reader loop stop.
            DTLSClient.this.notifyConnectionClosed();
        }
    }
}

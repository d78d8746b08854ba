package fm.icelink;

import fm.DoubleAction;
import fm.IntegerHolder;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * What DTLSClient and DTLSServer share. The handshake and the records are BouncyCastle's
 * (org.bouncycastle.tls); this class carries the datagrams between it and the ICE component: open
 * hands each outgoing datagram to its callback, receive queues each incoming one. It checks the
 * peer's certificate against the fingerprint the SDP gave, negotiates the use_srtp profile and
 * exports the SRTP keying material (RFC 5764). After the handshake a thread reads the application
 * data (SCTP packets) and hands it to the SCTP receive callback.
 */
abstract class DTLSEndpoint
{
    private static final int datagramLimit = 1500;
    private static final int handshakeTimeoutMillis = 30000;
    private static final byte[] closedMarker = new byte[0];

    protected final BcTlsCrypto _crypto = new BcTlsCrypto(new SecureRandom());
    private Certificate _certificate;
    private int[] _cipherSuites;
    private String _remoteFingerprintAlgorithm;
    private String _remoteFingerprint;
    private SingleAction<byte[]> _onRemoteCertificate;

    private int[] _supportedSrtpProtectionProfiles = new int[0];
    private int _selectedSrtpProtectionProfile;
    private byte[] _keyingMaterial;
    private DoubleAction<byte[], IntegerHolder> _sctpReceiveCallback;

    private final LinkedBlockingQueue<byte[]> _received = new LinkedBlockingQueue<byte[]>();
    private SingleAction<byte[]> _sendCallback;
    private volatile boolean _closed;
    private volatile DTLSTransport _transport;

    DTLSEndpoint(Certificate certificate, CipherSuite[] cipherSuites, String remoteFingerprintAlgorithm, String remoteFingerprint, SingleAction<byte[]> onRemoteCertificate)
    {
        _certificate = certificate;
        _cipherSuites = new int[cipherSuites.length];
        for (int i = 0; i < cipherSuites.length; i++)
        {
            _cipherSuites[i] = cipherSuites[i].getAssignedValue();
        }
        _remoteFingerprintAlgorithm = remoteFingerprintAlgorithm;
        _remoteFingerprint = remoteFingerprint;
        _onRemoteCertificate = onRemoteCertificate;
    }

    /**
     * Runs the handshake over the given datagram transport; returns the connected transport.
     */
    abstract DTLSTransport handshake(DatagramTransport transport) throws IOException;

    /**
     * Runs the handshake, sending datagrams through sendCallback, and blocks until it has
     * finished. False when it failed, timed out or was closed.
     */
    public boolean open(SingleAction<byte[]> sendCallback)
    {
        _sendCallback = sendCallback;
        try
        {
            _transport = handshake(new Pipe());
        }
        catch (Exception ex)
        {
            Log.warn("DTLS handshake failed.", ex);
            return false;
        }

        new ManagedThread(new SingleAction<ManagedThread>()
        {
            public void invoke(ManagedThread thread)
            {
                readApplicationData();
            }
        }, true).start();
        return true;
    }

    /**
     * Takes one datagram from the peer.
     */
    public void receive(byte[] data)
    {
        if (!_closed)
        {
            _received.add(data);
        }
    }

    /**
     * Sends application data (an SCTP packet) once the handshake has finished.
     */
    public void send(byte[] data) throws Exception
    {
        DTLSTransport transport = _transport;
        if (transport == null)
        {
            throw new Exception("DTLS is not connected.");
        }
        transport.send(data, 0, data.length);
    }

    /**
     * Sends close_notify when connected and stops the handshake or the reader.
     */
    public void close() throws Exception
    {
        DTLSTransport transport = _transport;
        try
        {
            if (transport != null && !_closed)
            {
                transport.close();
            }
        }
        finally
        {
            _closed = true;
            _received.add(closedMarker);
        }
    }

    public void setSctpReceiveCallback(DoubleAction<byte[], IntegerHolder> callback)
    {
        _sctpReceiveCallback = callback;
    }

    /**
     * Profiles to offer (client) or accept (server), in order of preference. 0 stands for a mode
     * without a profile and is left out.
     */
    public void setSupportedSrtpProtectionProfiles(int[] profiles)
    {
        int count = 0;
        for (int profile : profiles)
        {
            if (profile != 0)
            {
                count++;
            }
        }
        _supportedSrtpProtectionProfiles = new int[count];
        count = 0;
        for (int profile : profiles)
        {
            if (profile != 0)
            {
                _supportedSrtpProtectionProfiles[count++] = profile;
            }
        }
    }

    /**
     * The negotiated use_srtp profile; 0 when none was agreed.
     */
    public int getSelectedSrtpProtectionProfile()
    {
        return _selectedSrtpProtectionProfile;
    }

    /**
     * 60 bytes from the RFC 5764 exporter: client key, server key (16 each), client salt, server
     * salt (14 each).
     */
    public byte[] getKeyingMaterial()
    {
        return _keyingMaterial;
    }

    int[] getLocalCipherSuites()
    {
        return TlsUtils.getSupportedCipherSuites(_crypto, _cipherSuites);
    }

    int[] getSupportedSrtpProtectionProfiles()
    {
        return _supportedSrtpProtectionProfiles;
    }

    void setSelectedSrtpProtectionProfile(int profile)
    {
        _selectedSrtpProtectionProfile = profile;
    }

    int getHandshakeTimeoutMillis()
    {
        return handshakeTimeoutMillis;
    }

    /**
     * Reads the use_srtp extension; null when the hello has none.
     */
    static int[] getSrtpProtectionProfiles(Hashtable extensions) throws IOException
    {
        UseSRTPData data = TlsSRTPUtils.getUseSRTPExtension(extensions);
        return data == null ? null : data.getProtectionProfiles();
    }

    static void addSrtpProtectionProfiles(Hashtable extensions, int[] profiles) throws IOException
    {
        TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(profiles, TlsUtils.EMPTY_BYTES));
    }

    void exportKeyingMaterial(TlsContext context)
    {
        _keyingMaterial = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 60);
    }

    /**
     * The local certificate and key as BouncyCastle credentials, signing with SHA-256 where the
     * version has signature algorithms (DTLS 1.2).
     */
    TlsCredentialedSigner getSignerCredentials(TlsContext context) throws IOException
    {
        try
        {
            SignatureAndHashAlgorithm algorithm = TlsUtils.isTLSv12(context) ? SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.rsa) : null;
            return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), _crypto,
                    Certificate.getPrivateKeyParameters(getLocalKey()), getLocalCertificate(), algorithm);
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new TlsFatalAlert(AlertDescription.internal_error, ex);
        }
    }

    RSAKey getLocalKey()
    {
        return _certificate.getKey();
    }

    org.bouncycastle.tls.Certificate getLocalCertificate() throws Exception
    {
        return new org.bouncycastle.tls.Certificate(new TlsCertificate[] { _crypto.createCertificate(_certificate.getBytes()) });
    }

    /**
     * Refuses the peer's certificate when it does not match the expected fingerprint (hex digits
     * compared without colons, in any case), then reports it. With no expected fingerprint any
     * certificate is taken.
     */
    void verifyRemoteCertificate(org.bouncycastle.tls.Certificate chain) throws IOException
    {
        if (chain == null || chain.isEmpty())
        {
            if (_remoteFingerprint != null)
            {
                throw new TlsFatalAlert(AlertDescription.bad_certificate, "The peer sent no certificate.");
            }
            return;
        }

        byte[] bytes = chain.getCertificateAt(0).getEncoded();
        if (_remoteFingerprint != null)
        {
            String algorithm = _remoteFingerprintAlgorithm == null ? "SHA-256" : _remoteFingerprintAlgorithm.toUpperCase(Locale.ROOT);
            StringBuilder actual = new StringBuilder();
            try
            {
                for (byte b : MessageDigest.getInstance(algorithm).digest(bytes))
                {
                    actual.append(String.format("%02x", b & 0xff));
                }
            }
            catch (Exception ex)
            {
                throw new TlsFatalAlert(AlertDescription.bad_certificate, "Unknown fingerprint algorithm " + _remoteFingerprintAlgorithm + ".");
            }
            if (!actual.toString().equals(_remoteFingerprint.replace(":", "").toLowerCase(Locale.ROOT)))
            {
                throw new TlsFatalAlert(AlertDescription.bad_certificate, "The peer's certificate does not match its fingerprint.");
            }
        }

        if (_onRemoteCertificate != null)
        {
            _onRemoteCertificate.invoke(bytes);
        }
    }

    void notifyConnectionClosed()
    {
        _closed = true;
    }

    private void readApplicationData()
    {
        DTLSTransport transport = _transport;
        try
        {
            byte[] buffer = new byte[transport.getReceiveLimit()];
            while (!_closed)
            {
                int length = transport.receive(buffer, 0, buffer.length, 1000);
                DoubleAction<byte[], IntegerHolder> callback = _sctpReceiveCallback;
                if (length >= 0 && callback != null)
                {
                    byte[] data = new byte[length];
                    System.arraycopy(buffer, 0, data, 0, length);
                    callback.invoke(data, new IntegerHolder(length));
                }
            }
        }
        catch (Exception ex)
        {
            if (!_closed)
            {
                Log.warn("Could not read DTLS application data.", ex);
            }
        }
    }

    /**
     * BouncyCastle's view of the link: datagrams from receive() come out of the queue, datagrams
     * it sends go to the open callback.
     */
    private class Pipe implements DatagramTransport
    {
        public int getReceiveLimit()
        {
            return datagramLimit;
        }

        public int getSendLimit()
        {
            return datagramLimit - 300;
        }

        public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException
        {
            byte[] data;
            try
            {
                data = _received.poll(waitMillis, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex)
            {
                throw new IOException(ex);
            }
            if (data == closedMarker || _closed)
            {
                _received.add(closedMarker);
                throw new IOException("DTLS endpoint closed.");
            }
            if (data == null)
            {
                return -1;
            }
            int length = Math.min(len, data.length);
            System.arraycopy(data, 0, buf, off, length);
            return length;
        }

        public void send(byte[] buf, int off, int len)
        {
            byte[] data = new byte[len];
            System.arraycopy(buf, off, data, 0, len);
            _sendCallback.invoke(data);
        }

        public void close()
        {
            _closed = true;
            _received.add(closedMarker);
        }
    }
}

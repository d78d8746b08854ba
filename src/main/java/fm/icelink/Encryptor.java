package fm.icelink;

import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns RTP and RTCP packets into bytes and back, protected by SRTP/SRTCP (RFC 3711) unless the
 * mode is Null. Session keys come from the master keys and salts through the AES-CM key
 * derivation (key derivation rate 0); payloads are encrypted with AES-128 in counter mode (none
 * for NullStrong and NullWeak) and authenticated with HMAC-SHA1, cut to 80 bits (Default,
 * NullStrong) or 32 bits (Aes128Weak, NullWeak) for SRTP and always to 80 bits for SRTCP. The
 * local keys protect what is sent, the remote keys check and decrypt what arrives. One encryptor
 * serves all components of a stream, so its methods are synchronized.
 */
public class Encryptor
{
    private EncryptionMode _encryptionMode;
    private boolean _encrypt;
    private int _rtpTagLength;
    private SessionKeys _local;
    private SessionKeys _remote;

    // Per synchronization source: {roll-over counter, highest sequence number}.
    private HashMap<Long, long[]> _sendStates = new HashMap<Long, long[]>();
    private HashMap<Long, long[]> _receiveStates = new HashMap<Long, long[]>();
    // Per synchronization source: the next SRTCP index.
    private HashMap<Long, Long> _sendRtcpIndexes = new HashMap<Long, Long>();
    private boolean _cleared;

    private static final int rtcpTagLength = 10;

    public Encryptor(StreamProtocol protocol, EncryptionMode encryptionMode, byte[] localKey, byte[] localSalt, byte[] remoteKey, byte[] remoteSalt) throws Exception
    {
        _encryptionMode = encryptionMode;
        if (encryptionMode != EncryptionMode.Null)
        {
            _encrypt = (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak);
            _rtpTagLength = (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong) ? 10 : 4;
            _local = new SessionKeys(localKey, localSalt);
            _remote = new SessionKeys(remoteKey, remoteSalt);
        }
    }

    public EncryptionMode getEncryptionMode()
    {
        return _encryptionMode;
    }

    /**
     * Forgets keys and stream states; afterwards every call returns null.
     */
    public synchronized void clear()
    {
        _cleared = true;
        _local = null;
        _remote = null;
        _sendStates.clear();
        _receiveStates.clear();
        _sendRtcpIndexes.clear();
    }

    /**
     * The packet as SRTP (or plain RTP in Null mode); null when cleared.
     */
    public synchronized byte[] encryptRTP(RTPPacket packet) throws Exception
    {
        if (_cleared)
        {
            return null;
        }
        byte[] plain = packet.getBytes();
        if (_encryptionMode == EncryptionMode.Null)
        {
            return plain;
        }

        long ssrc = packet.getSynchronizationSource();
        long index = getIndex(_sendStates, ssrc, packet.getSequenceNumber() & 0xFFFF, true);
        byte[] data = new byte[plain.length + _rtpTagLength];
        System.arraycopy(plain, 0, data, 0, plain.length);
        if (_encrypt)
        {
            int headerLength = getRtpHeaderLength(plain, plain.length);
            _local.transform(_local.rtpKey, _local.rtpSalt, ssrc, index, data, headerLength, plain.length - headerLength);
        }
        System.arraycopy(_local.rtpTag(data, plain.length, index >>> 16), 0, data, plain.length, _rtpTagLength);
        return data;
    }

    /**
     * The RTP packet in the data; null when the data is not RTP (RTCP, for one), fails
     * authentication, or the encryptor was cleared.
     */
    public synchronized RTPPacket decryptRTP(byte[] data) throws Exception
    {
        if (_cleared)
        {
            return null;
        }
        if (_encryptionMode == EncryptionMode.Null)
        {
            return RTPPacket.parseBytes(data);
        }

        int end = data.length - _rtpTagLength;
        if (end < 12 || (data[0] & 0xC0) != 0x80 || ((data[1] & 0xFF) >= 192 && (data[1] & 0xFF) <= 223))
        {
            return null;
        }
        int headerLength = getRtpHeaderLength(data, end);
        if (headerLength < 0)
        {
            return null;
        }
        int sequenceNumber = RTPPacket.readShort(data, 2);
        long ssrc = RTPPacket.readInt(data, 8);
        long index = getIndex(_receiveStates, ssrc, sequenceNumber, false);
        byte[] tag = RTPPacket.copy(data, end, _rtpTagLength);
        if (!MessageDigest.isEqual(tag, RTPPacket.copy(_remote.rtpTag(data, end, index >>> 16), 0, _rtpTagLength)))
        {
            return null;
        }
        getIndex(_receiveStates, ssrc, sequenceNumber, true);

        byte[] plain = RTPPacket.copy(data, 0, end);
        if (_encrypt)
        {
            _remote.transform(_remote.rtpKey, _remote.rtpSalt, ssrc, index, plain, headerLength, end - headerLength);
        }
        return RTPPacket.parseBytes(plain);
    }

    /**
     * The compound packet as SRTCP (or plain RTCP in Null mode); null when cleared.
     */
    public synchronized byte[] encryptRTCP(RTCPPacket[] packets) throws Exception
    {
        if (_cleared)
        {
            return null;
        }
        byte[] plain = RTCPPacket.getBytes(packets);
        if (_encryptionMode == EncryptionMode.Null)
        {
            return plain;
        }

        long ssrc = RTPPacket.readInt(plain, 4);
        Long next = _sendRtcpIndexes.get(ssrc);
        long index = (next == null) ? 0 : next;
        _sendRtcpIndexes.put(ssrc, (index + 1) & 0x7FFFFFFFL);

        byte[] data = new byte[plain.length + 4 + rtcpTagLength];
        System.arraycopy(plain, 0, data, 0, plain.length);
        if (_encrypt)
        {
            _local.transform(_local.rtcpKey, _local.rtcpSalt, ssrc, index, data, 8, plain.length - 8);
        }
        RTPPacket.writeInt(data, plain.length, (_encrypt ? 0x80000000L : 0) | index);
        System.arraycopy(_local.rtcpTag(data, plain.length + 4), 0, data, plain.length + 4, rtcpTagLength);
        return data;
    }

    /**
     * The packets in the compound packet; null when it fails authentication or is not RTCP, or
     * the encryptor was cleared.
     */
    public synchronized RTCPPacket[] decryptRTCP(byte[] data) throws Exception
    {
        if (_cleared)
        {
            return null;
        }
        if (_encryptionMode == EncryptionMode.Null)
        {
            return RTCPPacket.parseBytes(data);
        }

        int end = data.length - rtcpTagLength;
        if (end < 12)
        {
            return null;
        }
        byte[] tag = RTPPacket.copy(data, end, rtcpTagLength);
        if (!MessageDigest.isEqual(tag, RTPPacket.copy(_remote.rtcpTag(data, end), 0, rtcpTagLength)))
        {
            return null;
        }

        long encryptedAndIndex = RTPPacket.readInt(data, end - 4);
        byte[] plain = RTPPacket.copy(data, 0, end - 4);
        if ((encryptedAndIndex & 0x80000000L) != 0)
        {
            _remote.transform(_remote.rtcpKey, _remote.rtcpSalt, RTPPacket.readInt(data, 4), encryptedAndIndex & 0x7FFFFFFFL, plain, 8, plain.length - 8);
        }
        return RTCPPacket.parseBytes(plain);
    }

    /**
     * Header length (fixed part, contributing sources, extension) of the RTP packet in
     * data[0..end); -1 when it runs past end.
     */
    private static int getRtpHeaderLength(byte[] data, int end)
    {
        int length = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0)
        {
            if (length + 4 > end)
            {
                return -1;
            }
            length += 4 + 4 * RTPPacket.readShort(data, length + 2);
        }
        return length > end ? -1 : length;
    }

    /**
     * The 48-bit SRTP packet index of a sequence number, guessing the roll-over counter as RFC
     * 3711 (3.3.1, appendix A) does. With update, the stream's state moves on to this packet.
     */
    private static long getIndex(HashMap<Long, long[]> states, long ssrc, int sequenceNumber, boolean update)
    {
        long[] state = states.get(ssrc);
        if (state == null)
        {
            if (update)
            {
                states.put(ssrc, new long[] { 0, sequenceNumber });
            }
            return sequenceNumber;
        }

        long roc = state[0];
        long highest = state[1];
        long v;
        if (highest < 32768)
        {
            v = (sequenceNumber - highest > 32768) ? roc - 1 : roc;
        }
        else
        {
            v = (highest - 32768 > sequenceNumber) ? roc + 1 : roc;
        }
        v = Math.max(v, 0);
        if (update)
        {
            if (v == roc + 1)
            {
                state[0] = v;
                state[1] = sequenceNumber;
            }
            else if (v == roc && sequenceNumber > highest)
            {
                state[1] = sequenceNumber;
            }
        }
        return ((v & 0xFFFFFFFFL) << 16) | sequenceNumber;
    }

    /**
     * The session keys of one direction, derived from a master key and salt.
     */
    private static class SessionKeys
    {
        byte[] rtpKey;
        byte[] rtpSalt;
        byte[] rtcpKey;
        byte[] rtcpSalt;
        Mac rtpMac;
        Mac rtcpMac;
        Cipher cipher;

        SessionKeys(byte[] masterKey, byte[] masterSalt) throws Exception
        {
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            rtpKey = derive(masterKey, masterSalt, 0, 16);
            rtpMac = Mac.getInstance("HmacSHA1");
            rtpMac.init(new SecretKeySpec(derive(masterKey, masterSalt, 1, 20), "HmacSHA1"));
            rtpSalt = derive(masterKey, masterSalt, 2, 14);
            rtcpKey = derive(masterKey, masterSalt, 3, 16);
            rtcpMac = Mac.getInstance("HmacSHA1");
            rtcpMac.init(new SecretKeySpec(derive(masterKey, masterSalt, 4, 20), "HmacSHA1"));
            rtcpSalt = derive(masterKey, masterSalt, 5, 14);
        }

        /**
         * AES-CM key derivation (RFC 3711, 4.3.3): the keystream for IV = (salt XOR label * 2^48)
         * * 2^16.
         */
        private byte[] derive(byte[] masterKey, byte[] masterSalt, int label, int length) throws Exception
        {
            byte[] iv = new byte[16];
            System.arraycopy(masterSalt, 0, iv, 0, 14);
            iv[7] ^= (byte)label;
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(new byte[length]);
        }

        /**
         * AES-CM (RFC 3711, 4.1.1) in place over data[offset..offset+length): IV = salt * 2^16
         * XOR SSRC * 2^64 XOR index * 2^16.
         */
        void transform(byte[] key, byte[] salt, long ssrc, long index, byte[] data, int offset, int length) throws Exception
        {
            byte[] iv = new byte[16];
            System.arraycopy(salt, 0, iv, 0, 14);
            for (int i = 0; i < 4; i++)
            {
                iv[4 + i] ^= (byte)(ssrc >>> (24 - 8 * i));
            }
            for (int i = 0; i < 6; i++)
            {
                iv[8 + i] ^= (byte)(index >>> (40 - 8 * i));
            }
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            cipher.doFinal(data, offset, length, data, offset);
        }

        /**
         * HMAC-SHA1 over data[0..length) and the roll-over counter.
         */
        byte[] rtpTag(byte[] data, int length, long roc)
        {
            rtpMac.update(data, 0, length);
            rtpMac.update(new byte[] { (byte)(roc >>> 24), (byte)(roc >>> 16), (byte)(roc >>> 8), (byte)roc });
            return rtpMac.doFinal();
        }

        /**
         * HMAC-SHA1 over data[0..length), which ends with the E flag and SRTCP index.
         */
        byte[] rtcpTag(byte[] data, int length)
        {
            rtcpMac.update(data, 0, length);
            return rtcpMac.doFinal();
        }
    }
}

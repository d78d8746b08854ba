package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The state cookie an endpoint puts in its INIT ACK instead of keeping state: both verification
 * tags, the peer's window and TSN, the stream count and the creation time, signed with
 * HMAC-SHA1 under the endpoint's secret key (RFC 4960 5.1.3).
 */
class SCTPStateCookie {

	private static final int CONTENT_LENGTH = 26;
	private static final int MAC_LENGTH = 20;

	private long _myVerificationTag;
	private long _peerVerificationTag;
	private long _peerARWND;
	private long _greatestReceivedTSN;
	private int _channelCount;
	private long _timestamp;
	private byte[] _secretKey;

	public SCTPStateCookie(long myVerificationTag, long peerVerificationTag, long peerARWND, long greatestReceivedTSN, int channelCount, long timestamp, byte[] secretKey) {
		_myVerificationTag = myVerificationTag;
		_peerVerificationTag = peerVerificationTag;
		_peerARWND = peerARWND;
		_greatestReceivedTSN = greatestReceivedTSN;
		_channelCount = channelCount;
		_timestamp = timestamp;
		_secretKey = secretKey;
	}

	/**
	 * Gets the signed cookie bytes.
	 */
	public byte[] getBytes() {
		ByteCollection bytes = new ByteCollection();
		bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_myVerificationTag));
		bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_peerVerificationTag));
		bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_peerARWND));
		bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_greatestReceivedTSN));
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_channelCount));
		bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_timestamp >>> 32));
		bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_timestamp));
		bytes.addRange(sign(bytes.toArray(), _secretKey));
		return bytes.toArray();
	}

	/**
	 * Reads a cookie at the start of the data. Returns null if it is too short or its signature
	 * does not match the secret key.
	 */
	public static SCTPStateCookie parseBytes(byte[] data, IntegerHolder offsetPlus, byte[] secretKey) {
		offsetPlus.setValue(0);
		if (data == null || data.length < CONTENT_LENGTH + MAC_LENGTH) {
			return null;
		}
		byte[] content = BitAssistant.subArray(data, 0, CONTENT_LENGTH);
		byte[] mac = BitAssistant.subArray(data, CONTENT_LENGTH, MAC_LENGTH);
		if (!MessageDigest.isEqual(mac, sign(content, secretKey))) {
			return null;
		}
		offsetPlus.setValue(CONTENT_LENGTH + MAC_LENGTH);
		return new SCTPStateCookie(
			BitAssistant.toLongFromIntegerNetwork(data, 0),
			BitAssistant.toLongFromIntegerNetwork(data, 4),
			BitAssistant.toLongFromIntegerNetwork(data, 8),
			BitAssistant.toLongFromIntegerNetwork(data, 12),
			BitAssistant.toIntegerFromShortNetwork(data, 16),
			BitAssistant.toLongNetwork(data, 18),
			secretKey);
	}

	private static byte[] sign(byte[] content, byte[] secretKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
			return mac.doFinal(content);
		}
		catch (Exception ex) {
			throw new IllegalStateException("HMAC-SHA1 is not available.", ex);
		}
	}

	public int getChannelCount() {
		return _channelCount;
	}

	/**
	 * Gets the TSN before the peer's initial TSN.
	 */
	public long getGreatestReceivedTSN() {
		return _greatestReceivedTSN;
	}

	public long getMyVerificationTag() {
		return _myVerificationTag;
	}

	public long getPeerARWND() {
		return _peerARWND;
	}

	public long getPeerVerificationTag() {
		return _peerVerificationTag;
	}

	/**
	 * Gets when the cookie was made, in SCTPAuxilary milliseconds.
	 */
	public long getTimestamp() {
		return _timestamp;
	}
}

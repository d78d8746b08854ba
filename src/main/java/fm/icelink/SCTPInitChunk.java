/*
 * Builds and parses INIT chunks and serves as the base of INIT ACK. Construction keeps the
 * non-null parameters in order for getBytes, which writes the 16 fixed bytes after the 4-byte
 * chunk header and then those parameters. Parsing starts from an empty chunk that readBytes fills
 * from the bytes, recording the state cookie, the peer's extension offers and the unknown
 * parameters to report, which the getters then expose.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * An SCTP INIT chunk: initiate tag, receiver window, stream counts, initial TSN and optional
 * parameters (RFC 4960 3.3.2). Parsing notes which extensions the peer offers and which unknown
 * parameters it asked to have reported; this endpoint offers none of those extensions.
 */
class SCTPInitChunk extends SCTPControlChunk {

	private long _initiateTag;
	private long _aRwnd;
	private int _numberOfOutboundStreams;
	private int _numberOfInboundStreams;
	private long _initialTSN;
	/**
	 * Parameters in the order getBytes writes them; filled by the constructor and, when parsing,
	 * by readBytes.
	 */
	private ArrayList<SCTPGenericChunkParameter> _parameters = new ArrayList<SCTPGenericChunkParameter>();
	private SCTPPartialReliabilityParameters _partialReliabilityParameters;
	private SCTPAuthenticatedChunksParameters _authenticatedChunksParameters;
	private SCTPDynamicAddressReconfigurationParameters _dynamicAddressReconfigurationParameters;
	/**
	 * Stays empty unless readBytes finds unknown parameters whose type asks for a report.
	 */
	private SCTPGenericChunkParameter[] _unrecognizedParametersToReport = new SCTPGenericChunkParameter[0];
	private SCTPStateCookieChunkParameter _stateCookieChunk;

	public SCTPInitChunk(long initiateTag, long aRwnd, int numberOfOutboundStreams, int numberOfInboundStreams, long initialTSN, SCTPGenericChunkParameter cookiePreservative, SCTPPartialReliabilityParameters partialReliabilityParameters, SCTPAuthenticatedChunksParameters authenticatedChunksParameters, SCTPDynamicAddressReconfigurationParameters dynamicAddressReconfigurationParameters, SCTPGenericChunkParameter ipv4Address, SCTPGenericChunkParameter ipv6Address, SCTPGenericChunkParameter hostNameAddress) {
		// The three extension objects are only stored in fields; they are not added to the
		// parameters that getBytes writes.
		this(SCTPChunkType.getInit(), initiateTag, aRwnd, numberOfOutboundStreams, numberOfInboundStreams, initialTSN, new SCTPGenericChunkParameter[] { cookiePreservative, ipv4Address, ipv6Address, hostNameAddress });
		_partialReliabilityParameters = partialReliabilityParameters;
		_authenticatedChunksParameters = authenticatedChunksParameters;
		_dynamicAddressReconfigurationParameters = dynamicAddressReconfigurationParameters;
	}

	protected SCTPInitChunk(byte chunkType, long initiateTag, long aRwnd, int numberOfOutboundStreams, int numberOfInboundStreams, long initialTSN, SCTPGenericChunkParameter[] parameters) {
		super();
		_chunkType = chunkType;
		_initiateTag = initiateTag;
		_aRwnd = aRwnd;
		_numberOfOutboundStreams = numberOfOutboundStreams;
		_numberOfInboundStreams = numberOfInboundStreams;
		_initialTSN = initialTSN;
		// Null entries are dropped, so absent optional parameters are simply not written.
		for (SCTPGenericChunkParameter parameter : parameters) {
			if (parameter != null) {
				_parameters.add(parameter);
			}
		}
		// INIT and INIT ACK go alone in a packet.
		setCanBundleWithDataAndSACKChunks(false);
	}

	public byte[] getBytes() {
		ByteCollection value = new ByteCollection();
		value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getInitiateTag()));
		value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getA_RWND()));
		value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getOS()));
		value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getMIS()));
		value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getITSN()));
		// Parameter bytes start at offset 20 of the chunk, the same place readBytes begins parsing
		// them.
		value.addRange(SCTPGenericChunkParameter.getBytes(_parameters.toArray(new SCTPGenericChunkParameter[0])));
		return SCTPChunk.getBytes(getType(), 0, value.toArray());
	}

	public static SCTPInitChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		SCTPInitChunk chunk = null;
		// Twenty bytes hold the chunk header and the fixed fields, so readBytes can read offsets
		// up to 19 without further checks.
		if (data.length >= 20) {
			chunk = new SCTPInitChunk(SCTPChunkType.getInit(), 0, 0, 0, 0, 0, new SCTPGenericChunkParameter[0]);
			if (!chunk.readBytes(data)) {
				chunk = null;
			}
		}
		// offsetPlus is 0 on failure and the whole chunk length on success.
		offsetPlus.setValue(chunk == null ? 0 : data.length);
		return chunk;
	}

	/**
	 * Reads the fixed fields and the parameters. An unknown parameter is reported if bit 14 of
	 * its type is set, and ends the parameters if bit 15 is clear (RFC 4960 3.2.1).
	 */
	protected boolean readBytes(byte[] data) {
		_initiateTag = BitAssistant.toLongFromIntegerNetwork(data, 4);
		_aRwnd = BitAssistant.toLongFromIntegerNetwork(data, 8);
		_numberOfOutboundStreams = BitAssistant.toIntegerFromShortNetwork(data, 12);
		_numberOfInboundStreams = BitAssistant.toIntegerFromShortNetwork(data, 14);
		_initialTSN = BitAssistant.toLongFromIntegerNetwork(data, 16);
		SCTPGenericChunkParameter[] parameters = SCTPGenericChunkParameter.parseAll(data, 20);
		// A parameter whose length is below 4 or runs past the chunk rejects the whole chunk.
		if (parameters == null) {
			return false;
		}
		ArrayList<SCTPGenericChunkParameter> toReport = new ArrayList<SCTPGenericChunkParameter>();
		for (SCTPGenericChunkParameter parameter : parameters) {
			int type = parameter.getParameterType();
			// Type 7 is the state cookie; it is kept as a field and among the parameters, and
			// skips the extension checks below.
			if (type == 7) {
				_stateCookieChunk = new SCTPStateCookieChunkParameter(parameter.getValue());
				_parameters.add(_stateCookieChunk);
				continue;
			}
			// Extension offers set their field and then still fall through to be kept among the
			// parameters.
			if (type == 0xC000) {
				_partialReliabilityParameters = new SCTPPartialReliabilityParameters(true);
			}
			else if (type == 0x8002) {
				_authenticatedChunksParameters = new SCTPAuthenticatedChunksParameters(true);
			}
			else if (type == 0x8008) {
				boolean asconf = false;
				// Masking treats each listed chunk type as unsigned; a value holding the bytes
				// 0xC0 and 0xC1 yields true because of the second.
				for (byte chunkType : parameter.getValue()) {
					asconf |= (chunkType & 0xFF) == 0xC1;
				}
				_dynamicAddressReconfigurationParameters = new SCTPDynamicAddressReconfigurationParameters(asconf);
			}
			else if (!isKnownParameterType(type)) {
				// Example: type 0x4005 is unknown with bit 14 set, so it is reported, and with bit
				// 15 clear the loop stops, ignoring later parameters; 0x8005 would instead be
				// skipped without a report.
				if ((type & 0x4000) != 0) {
					toReport.add(parameter);
				}
				if ((type & 0x8000) == 0) {
					break;
				}
				// Skipped unknown parameters are not kept among the parameters.
				continue;
			}
			_parameters.add(parameter);
		}
		_unrecognizedParametersToReport = toReport.toArray(new SCTPGenericChunkParameter[0]);
		return true;
	}

	/**
	 * Types 7, 0xC000, 0x8002 and 0x8008 are handled by readBytes before this check and never
	 * reach it.
	 */
	private static boolean isKnownParameterType(int type) {
		// IPv4/IPv6 address, unrecognized parameter, cookie preservative, host name, supported
		// address types, ECN capable, chunk list, HMAC algorithm, adaptation layer indication.
		return (type >= 5 && type <= 9) || type == 11 || type == 12 || type == 0x8000 || type == 0x8003 || type == 0x8004 || type == 0xC006;
	}

	public long getA_RWND() {
		return _aRwnd;
	}

	/**
	 * Gets the peer's authenticated-chunks offer, or null if it made none.
	 */
	public SCTPAuthenticatedChunksParameters getAuthenticatedChunksParameters() {
		return _authenticatedChunksParameters;
	}

	public long getInitiateTag() {
		return _initiateTag;
	}

	public long getITSN() {
		return _initialTSN;
	}

	/**
	 * Gets the maximum number of inbound streams.
	 */
	public int getMIS() {
		return _numberOfInboundStreams;
	}

	/**
	 * Gets the number of outbound streams.
	 */
	public int getOS() {
		return _numberOfOutboundStreams;
	}

	/**
	 * Null unless the peer sent type 0x8008 or a constructor gave a value; when parsed, it tells
	 * whether ASCONF was among the listed chunk types.
	 */
	public SCTPDynamicAddressReconfigurationParameters getSCTPDynamicAddressReconfigurationParameters() {
		return _dynamicAddressReconfigurationParameters;
	}

	/**
	 * Null unless the peer sent type 0xC000 or a constructor gave a value.
	 */
	public SCTPPartialReliabilityParameters getSCTPPartialReliabilityParameters() {
		return _partialReliabilityParameters;
	}

	/**
	 * Gets the state cookie of an INIT ACK, or null.
	 */
	public SCTPStateCookieChunkParameter getStateCookieChunk() {
		return _stateCookieChunk;
	}

	/**
	 * INIT ACK's constructor calls this because the base constructor only adds the cookie to the
	 * written parameters.
	 */
	protected void setStateCookieChunk(SCTPStateCookieChunkParameter value) {
		_stateCookieChunk = value;
	}

	/**
	 * Never null: empty for chunks built directly or parsed without reportable unknown parameters.
	 */
	public SCTPGenericChunkParameter[] getUnrecognizedParametersThatNeedToBeReportedBackToSender() {
		return _unrecognizedParametersToReport;
	}
}

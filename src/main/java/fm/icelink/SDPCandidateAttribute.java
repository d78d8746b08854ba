/*
 * Holds one ICE candidate line as separate fields and converts between those fields and the
 * attribute value. fromParts reads seven fields by position, then the optional raddr and rport
 * pairs, then keeps any remaining tokens as one extensions string; getValue writes them back in
 * that order.
 */
package fm.icelink;

/**
 * "a=candidate:foundation component transport priority address port typ type [raddr address
 * rport port] [extensions]": an ICE candidate (RFC 5245 15.1).
 */
public class SDPCandidateAttribute extends SDPAttribute {

	private String _foundation;
	private int _componentId;
	private String _protocol;
	private long _priority;
	private String _connectionAddress;
	private int _port;
	private String _candidateType;
	private String _relatedAddress;
	/**
	 * -1 means no related port; getValue writes rport only when this is zero or more.
	 */
	private int _relatedPort = -1;
	private String _extensions;

	public SDPCandidateAttribute(String foundation, int componentId, String protocol, long priority, String connectionAddress, int port, String candidateType) {
		// The null value handed to SDPAttribute is never read, because getValue is overridden to
		// build the text from the fields.
		super("candidate", null);
		_foundation = foundation;
		_componentId = componentId;
		_protocol = protocol;
		_priority = priority;
		_connectionAddress = connectionAddress;
		_port = port;
		_candidateType = candidateType;
	}

	static SDPCandidateAttribute fromParts(String[] parts) {
		// Token 6 must be the literal typ and token 7 the type; a value with fewer than eight
		// tokens throws ArrayIndexOutOfBoundsException, which SDPAttribute.parse wraps just like
		// this exception.
		if (!parts[6].equals("typ")) {
			throw new IllegalArgumentException("Candidate type is missing.");
		}
		SDPCandidateAttribute candidate = new SDPCandidateAttribute(parts[0], Integer.parseInt(parts[1]), parts[2], Long.parseLong(parts[3]), parts[4], Integer.parseInt(parts[5]), parts[7]);
		int index = 8;
		if (index + 1 < parts.length && parts[index].equals("raddr")) {
			candidate.setRelatedAddress(parts[index + 1]);
			index += 2;
		}
		if (index + 1 < parts.length && parts[index].equals("rport")) {
			candidate.setRelatedPort(Integer.parseInt(parts[index + 1]));
			index += 2;
		}
		if (index < parts.length) {
			StringBuilder extensions = new StringBuilder(parts[index]);
			for (int i = index + 1; i < parts.length; i++) {
				extensions.append(' ').append(parts[i]);
			}
			candidate._extensions = extensions.toString();
		}
		return candidate;
	}

	public String getValue() {
		StringBuilder value = new StringBuilder();
		value.append(getFoundation()).append(' ').append(getComponentId()).append(' ').append(getProtocol()).append(' ').append(getPriority())
			.append(' ').append(getConnectionAddress()).append(' ').append(getPort()).append(" typ ").append(getCandidateType());
		if (getRelatedAddress() != null) {
			value.append(" raddr ").append(getRelatedAddress());
		}
		if (getRelatedPort() >= 0) {
			value.append(" rport ").append(getRelatedPort());
		}
		if (_extensions != null) {
			value.append(' ').append(_extensions);
		}
		return value.toString();
	}

	/**
	 * Gets the candidate type: host, srflx, prflx or relay.
	 */
	public String getCandidateType() {
		return _candidateType;
	}

	public int getComponentId() {
		return _componentId;
	}

	public String getConnectionAddress() {
		return _connectionAddress;
	}

	public String getFoundation() {
		return _foundation;
	}

	public int getPort() {
		return _port;
	}

	public long getPriority() {
		return _priority;
	}

	public String getProtocol() {
		return _protocol;
	}

	/**
	 * Gets the related address of a reflexive or relayed candidate, or null.
	 */
	public String getRelatedAddress() {
		return _relatedAddress;
	}

	public void setRelatedAddress(String value) {
		_relatedAddress = value;
	}

	/**
	 * Gets the related port, or -1 if none.
	 */
	public int getRelatedPort() {
		return _relatedPort;
	}

	public void setRelatedPort(int value) {
		_relatedPort = value;
	}
}

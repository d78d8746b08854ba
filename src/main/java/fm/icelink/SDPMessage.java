/*
 * parse reads lines in order, creates the message at the o= line and tracks the current media
 * section: c= and a= lines before any m= line go to the session, and later ones go to the most
 * recent media section. toString writes v=0, the origin, s=, session connection data, a fixed t=0
 * 0, the session attributes and then each media section, so parsed timing and unknown line types
 * are not reproduced.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * An SDP session description (RFC 4566): version, origin, session name, optional connection
 * data, timing, session attributes and media sections. toString gives the text with CRLF line
 * ends. Lines of other types (i=, u=, e=, p=, b=, z=, k=, r=) are not kept.
 */
public class SDPMessage {

	private SDPOrigin _origin;
	private String _sessionName;
	private SDPConnectionData _connectionData;
	private ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
	private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

	public SDPMessage(SDPOrigin origin, String sessionName) {
		_origin = origin;
		_sessionName = sessionName;
	}

	/**
	 * Parses SDP text with CRLF or LF line ends.
	 */
	public static SDPMessage parse(String text) throws Exception {
		// Both stay null until their lines appear; media is the section that later c= and a= lines
		// attach to.
		SDPMessage message = null;
		SDPMediaDescription media = null;
		// Splitting on LF and trimming each line also strips the CR of CRLF ends, and blank lines
		// are skipped.
		for (String rawLine : text.split("\n")) {
			String line = rawLine.trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.length() < 2 || line.charAt(1) != '=') {
				throw new Exception("Invalid SDP line '" + line + "'.");
			}
			char type = line.charAt(0);
			String value = line.substring(2);
			// Only version 0 is accepted; a v= line is checked when present but not required.
			if (type == 'v') {
				if (!value.equals("0")) {
					throw new Exception("Unsupported SDP version '" + value + "'.");
				}
				continue;
			}
			if (type == 'o') {
				message = new SDPMessage(SDPOrigin.parse(value), null);
				continue;
			}
			// Every other line type needs the origin first, so an s= or m= line before o= fails.
			if (message == null) {
				throw new Exception("SDP message has no origin line before '" + line + "'.");
			}
			// Runtime errors from the line parsers, such as a bad number or too few fields, are
			// rewrapped with the whole line; the checked Exception from SDPAttribute.parse passes
			// through unchanged.
			try {
				if (type == 's') {
					message._sessionName = value;
				}
				else if (type == 'm') {
					media = new SDPMediaDescription(SDPMedia.parse(value));
					message.addMediaDescription(media);
				}
				else if (type == 'c') {
					if (media == null) {
						message.setConnectionData(SDPConnectionData.parse(value));
					}
					else {
						media.setConnectionData(SDPConnectionData.parse(value));
					}
				}
				else if (type == 'a') {
					if (media == null) {
						message._sessionAttributes.add(SDPAttribute.parse(value));
					}
					else {
						media.addMediaAttribute(SDPAttribute.parse(value));
					}
				}
			}
			catch (RuntimeException ex) {
				throw new Exception("Could not parse SDP line '" + line + "'.", ex);
			}
		}
		if (message == null) {
			throw new Exception("SDP message has no origin line.");
		}
		return message;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("v=0\r\n");
		builder.append(getOrigin()).append("\r\n");
		builder.append("s=").append(getSessionName() == null ? "-" : getSessionName()).append("\r\n");
		if (getConnectionData() != null) {
			builder.append(getConnectionData()).append("\r\n");
		}
		// Timing is always written as unbounded, because parse ignores t= lines.
		builder.append("t=0 0\r\n");
		for (SDPAttribute attribute : _sessionAttributes) {
			builder.append(attribute).append("\r\n");
		}
		for (SDPMediaDescription mediaDescription : _mediaDescriptions) {
			builder.append(mediaDescription);
		}
		return builder.toString();
	}

	public void addMediaDescription(SDPMediaDescription mediaDescription) {
		_mediaDescriptions.add(mediaDescription);
	}

	/**
	 * Returns a copy, so callers cannot change the list through it.
	 */
	public SDPMediaDescription[] getMediaDescriptions() {
		return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
	}

	/**
	 * Gets the session-level connection data, or null.
	 */
	public SDPConnectionData getConnectionData() {
		return _connectionData;
	}

	public void setConnectionData(SDPConnectionData value) {
		_connectionData = value;
	}

	public SDPOrigin getOrigin() {
		return _origin;
	}

	public SDPAttribute[] getSessionAttributes() {
		return _sessionAttributes.toArray(new SDPAttribute[0]);
	}

	public String getSessionName() {
		return _sessionName;
	}
}

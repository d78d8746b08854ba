package fm.icelink;

import java.util.ArrayList;

/**
 * A media section of an SDP message: the media line, an optional connection line and the media
 * attributes.
 */
public class SDPMediaDescription {

	private SDPMedia _media;
	private SDPConnectionData _connectionData;
	private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

	public SDPMediaDescription(SDPMedia media) {
		_media = media;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getMedia()).append("\r\n");
		if (getConnectionData() != null) {
			builder.append(getConnectionData()).append("\r\n");
		}
		for (SDPAttribute attribute : _mediaAttributes) {
			builder.append(attribute).append("\r\n");
		}
		return builder.toString();
	}

	public void addMediaAttribute(SDPAttribute attribute) {
		_mediaAttributes.add(attribute);
	}

	/**
	 * Gets a copy of the attributes, so attributes may be added while looping over it.
	 */
	public SDPAttribute[] getMediaAttributes() {
		return _mediaAttributes.toArray(new SDPAttribute[0]);
	}

	/**
	 * Gets the media-level connection data, or null.
	 */
	public SDPConnectionData getConnectionData() {
		return _connectionData;
	}

	public void setConnectionData(SDPConnectionData value) {
		_connectionData = value;
	}

	public SDPMedia getMedia() {
		return _media;
	}
}

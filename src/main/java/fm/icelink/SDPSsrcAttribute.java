/*
 * Holds one ssrc attribute. fromValue splits the text into source, name and optional value, and
 * getValue joins them back, so a parsed value gives the same text again.
 */
package fm.icelink;

/**
 * "a=ssrc:ssrc name[:value]": a property of a synchronization source, such as its cname
 * (RFC 5576).
 */
public class SDPSsrcAttribute extends SDPAttribute {

	private long _synchronizationSource;
	private String _attributeName;
	private String _attributeValue;

	public SDPSsrcAttribute(long synchronizationSource, String attributeName, String attributeValue) {
		super("ssrc", null);
		_synchronizationSource = synchronizationSource;
		_attributeName = attributeName;
		_attributeValue = attributeValue;
	}

	static SDPSsrcAttribute fromValue(String value) {
		int space = value.indexOf(' ');
		String attribute = value.substring(space + 1);
		int colon = attribute.indexOf(':');
		// Example: "1234 cname:abc" gives source 1234, name "cname" and value "abc"; "1234 msid"
		// gives a null value. Text with no space throws, since substring(0, -1) is out of range.
		return new SDPSsrcAttribute(Long.parseLong(value.substring(0, space)), colon < 0 ? attribute : attribute.substring(0, colon), colon < 0 ? null : attribute.substring(colon + 1));
	}

	public String getValue() {
		String value = getSynchronizationSource() + " " + getAttributeName();
		// A null value leaves off the colon, which fromValue reads back as null.
		return getAttributeValue() == null ? value : value + ":" + getAttributeValue();
	}

	public String getAttributeName() {
		return _attributeName;
	}

	public String getAttributeValue() {
		return _attributeValue;
	}

	public long getSynchronizationSource() {
		return _synchronizationSource;
	}
}

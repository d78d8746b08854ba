/*
 * Keeps an fmtp value's first token as the format and the trimmed remainder as the parameters, and
 * rejoins them with one space in getValue.
 */
package fm.icelink;

/**
 * "a=fmtp:format parameters": format-specific parameters (RFC 4566 6).
 */
public class SDPFormatParametersAttribute extends SDPAttribute {

	private String _format;
	private String _formatSpecificParameters;

	public SDPFormatParametersAttribute(String format, String formatSpecificParameters) {
		super("fmtp", null);
		_format = format;
		_formatSpecificParameters = formatSpecificParameters;
	}

	public String getValue() {
		return _format + " " + _formatSpecificParameters;
	}
}

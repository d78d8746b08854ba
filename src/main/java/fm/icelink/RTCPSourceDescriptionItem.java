package fm.icelink;

import fm.ArrayExtensions;
import fm.ByteCollection;
import fm.Encoding;
import fm.IntegerHolder;
import fm.StringExtensions;

/** 
 * An item in an RTCP SDES chunk. 
 */
public class RTCPSourceDescriptionItem {
	
	/** 
	 * Gets the raw bytes for an RTCP SDES chunk item. 
	 */
	public static byte[] getBytes(RTCPSourceDescriptionItem item) throws Exception {
		if (item == null) return new byte[0];
		ByteCollection bytes = new ByteCollection();
		// type
		bytes.add(item.getType());
		// Null and empty text both encode as the type followed by a zero length byte.
		if (StringExtensions.isNullOrEmpty(item.getText())) {
			// text
			bytes.add((byte)0);
		}
		else {
			byte[] buffer = Encoding.getUTF8().getBytes(item.getText());
			// The length field is a single byte, so more than 255 bytes of encoded text cannot be
			// written. The limit counts UTF-8 bytes, not characters.
			if (ArrayExtensions.getLength(buffer) > 255) {
				throw new Exception("Cannot serialize an RTCP SDES chunk item with more than 255 bytes of text.");
			}
			// text length
			bytes.add((byte)ArrayExtensions.getLength(buffer));
			// text
			bytes.addRange(buffer);
		}
		return bytes.toArray();
	}
	
	/** 
	 * Gets the raw bytes for this chunk item. 
	 */
	public byte[] getBytes() throws Exception {
		return RTCPSourceDescriptionItem.getBytes(this);
	}

	/** 
	 * Gets or sets the text. 
	 */
	public String getText() {
		return _text;
	}
	/** 
	 * Gets or sets the text. 
	 */
	public void setText(String value) {
		_text = value;
	}
	private String _text;

	/** 
	 * Gets or sets the item type. 
	 */
	public byte getType() {
		return _type;
	}
	/** 
	 * Gets or sets the item type. 
	 */
	public void setType(byte value) {
		_type = value;
	}
	private byte _type;

	/** 
	 * Parses the raw bytes for an RTCP SDES chunk item. 
	 */
	public static RTCPSourceDescriptionItem parseBytes(byte[] data, int offset, IntegerHolder offsetPlus) {
		// type and text length
		if (data == null || offset < 0 || offset + 2 > ArrayExtensions.getLength(data)) {
			offsetPlus.setValue(offset);
			return null;
		}
		RTCPSourceDescriptionItem item = new RTCPSourceDescriptionItem();
		// type
		item.setType(data[offset]);
		++offset;
		// text length (unsigned byte)
		int length = data[offset] & 0xFF;
		++offset;
		// Length was read unsigned, so 0xC8 gives 200, not -56. If the text runs past data, null
		// is returned with offsetPlus after the two header bytes.
		if (offset + length > ArrayExtensions.getLength(data)) {
			offsetPlus.setValue(offset);
			return null;
		}
		// text
		item.setText(Encoding.getUTF8().getString(data, offset, length));
		offset += length;
		offsetPlus.setValue(offset);
		return item;
	}
}

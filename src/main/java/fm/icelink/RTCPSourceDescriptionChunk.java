package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.util.ArrayList;

/** 
 * A chunk within an RTCP SDES packet. 
 */
public class RTCPSourceDescriptionChunk {
	
	/** 
	 * Gets the raw bytes for an RTCP SDES chunk. 
	 */
	public static byte[] getBytes(RTCPSourceDescriptionChunk chunk) throws Exception {
		// A null chunk serializes to no bytes at all, not to an empty chunk.
		if (chunk == null) return new byte[0];
		ByteCollection bytes = new ByteCollection();
		// synchronization source identifier
		bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(chunk.getSynchronizationSource()));
		if (chunk.getSourceDescriptionItems() != null) {
			for (RTCPSourceDescriptionItem sourceDescriptionItem : chunk.getSourceDescriptionItems()) {
				bytes.addRange(sourceDescriptionItem.getBytes());
			}
		}
		// null item (end)
		bytes.add((byte)0);
		// pad to 32-bit boundary
		while (bytes.getCount() % 4 != 0) {
			bytes.add((byte)0);
		}
		// Example: 4 SSRC bytes plus one item with 3 text bytes (5 bytes) makes 9. The end byte
		// makes 10, and padding brings it to 12.
		return bytes.toArray();
	}
	
	/** 
	 * Gets the raw bytes for this chunk. 
	 */
	public byte[] getBytes() throws Exception {
		return RTCPSourceDescriptionChunk.getBytes(this);
	}
	
	/** 
	 * Gets or sets the source description items. 
	 */
	public RTCPSourceDescriptionItem[] getSourceDescriptionItems() {
		return _sourceDescriptionItems;
	}
	/** 
	 * Gets or sets the source description items. 
	 */
	public void setSourceDescriptionItems(RTCPSourceDescriptionItem[] value) {
		_sourceDescriptionItems = value;
	}
	private RTCPSourceDescriptionItem[] _sourceDescriptionItems;

	/** 
	 * Gets or sets the synchronization source. 
	 */
	public long getSynchronizationSource() {
		return _synchronizationSource;
	}
	/** 
	 * Gets or sets the synchronization source. 
	 */
	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}
	private long _synchronizationSource;

	/** 
	 * Parses the raw bytes for an RTCP SDES chunk. 
	 */
	public static RTCPSourceDescriptionChunk parseBytes(byte[] data, int offset, IntegerHolder offsetPlus) {
		// 4 byte header
		if (data == null || offset < 0 || offset + 4 > ArrayExtensions.getLength(data)) {
			// On a missing or short buffer, offsetPlus reports the unchanged offset and the caller
			// gets null.
			offsetPlus.setValue(offset);
			return null;
		}
		RTCPSourceDescriptionChunk chunk = new RTCPSourceDescriptionChunk();
		// synchronization source identifier
		chunk.setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(data, offset)); offset += 4;
		// items
		ArrayList<RTCPSourceDescriptionItem> sourceDescriptionItems = new ArrayList<RTCPSourceDescriptionItem>();
		while (offset < ArrayExtensions.getLength(data)) {
			if (data[offset] == 0) {
				// null item
				++offset;
				// pad to 32-bit boundary
				while (offset % 4 != 0) {
					// Alignment is to multiples of 4 counted from index 0 of data, not from the
					// chunk start.
					++offset;
				}
				break;
			}
			else {
				IntegerHolder sourceDescriptionItemOffsetPlus = new IntegerHolder(offset);
				// The position from offsetPlus is kept even when the item fails, and it may
				// already be past the type and length bytes.
				RTCPSourceDescriptionItem sourceDescriptionItem = RTCPSourceDescriptionItem.parseBytes(data, offset, sourceDescriptionItemOffsetPlus); offset = sourceDescriptionItemOffsetPlus.getValue();
				if (sourceDescriptionItem == null) {
					break;
				}
				sourceDescriptionItems.add(sourceDescriptionItem);
			}
		}
		// Items is an empty array, never null, when the chunk has none.
		chunk.setSourceDescriptionItems(sourceDescriptionItems.toArray(new RTCPSourceDescriptionItem[0]));
		offsetPlus.setValue(offset);
		return chunk;
	}
}

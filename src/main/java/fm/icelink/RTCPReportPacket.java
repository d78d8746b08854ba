package fm.icelink;

import fm.ArrayExtensions;

/** 
 * Represents an RTCP report packet. 
 */
public abstract class RTCPReportPacket extends RTCPPacket {
	
	/** 
	 * Gets the first report block, if any. <c>null</c> if no report blocks. 
	 */
	public RTCPReportBlock getReportBlock() {
		RTCPReportBlock[] reportBlocks = this.getReportBlocks();
		// Both null and an empty array mean no blocks, so callers get null rather than an index
		// error.
		if (reportBlocks != null && ArrayExtensions.getLength(reportBlocks) > 0) {
			return reportBlocks[0];
		}
		return (RTCPReportBlock)null;
	}
	/** 
	 * Gets the report blocks, if any. 
	 */
	public RTCPReportBlock[] getReportBlocks() {
		return _reportBlocks;
	}
	private RTCPReportBlock[] _reportBlocks;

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
	 * Constructs an RTCP report packet. 
	 */
	protected RTCPReportPacket() {
		super();
	}

	/** 
	 * Sets the first report block, if any. 
	 * @param value The first report block.
	 */
	public void setReportBlock(RTCPReportBlock value) {
		if (value == null) {
			this.setReportBlocks(null);
		}
		else {
			// Replaces any existing blocks with a single-element array. A null value clears them
			// all instead.
			this.setReportBlocks(new RTCPReportBlock[] {value});
		}
	}
	public void setReportBlocks(RTCPReportBlock[] value) {
		// The array is stored by reference, not copied.
		_reportBlocks = value;
	}
}

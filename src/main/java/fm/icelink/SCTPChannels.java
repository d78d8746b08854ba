package fm.icelink;

/**
 * The inbound or outbound streams of an association.
 */
class SCTPChannels {

	private SCTPChannel[] _channels;

	public SCTPChannels(int count) {
		_channels = new SCTPChannel[count];
		for (int i = 0; i < count; i++) {
			_channels[i] = new SCTPChannel();
		}
	}

	public SCTPChannel getChannel(int index) {
		return _channels[index];
	}

	public int getCount() {
		return _channels.length;
	}
}

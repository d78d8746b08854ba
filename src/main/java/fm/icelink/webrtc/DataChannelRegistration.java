package fm.icelink.webrtc;

/**
 * A data-channel codec registered with the data-channel stream (see CodecRegistration).
 */
class DataChannelRegistration extends CodecRegistration<DataChannelCodec> {
}

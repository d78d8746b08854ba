package fm.icelink.webrtc;

/**
 * A video codec registered with the video stream (see CodecRegistration).
 */
class VideoRegistration extends CodecRegistration<VideoCodec> {
}

package fm.icelink;

/**
 * Arguments for a link going down, as a webrtc stream sees it: the link and the stream's index
 * among the link's streams of its type.
 */
public class StreamLinkDownArgs extends StreamLinkArgs {
}

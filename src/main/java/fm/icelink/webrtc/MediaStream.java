package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * A set of video tracks, local or from a peer.
 */
public class MediaStream {

    private final ArrayList<MediaStreamTrack> _videoTracks = new ArrayList<MediaStreamTrack>();

    public void addVideoTrack(MediaStreamTrack track) {
        synchronized (_videoTracks) {
            _videoTracks.add(track);
        }
    }

    public MediaStreamTrack[] getVideoTracks() {
        synchronized (_videoTracks) {
            return _videoTracks.toArray(new MediaStreamTrack[0]);
        }
    }

    /**
     * Ends every track.
     */
    public void end() {
        for (MediaStreamTrack track : getVideoTracks()) {
            track.end();
        }
    }
}

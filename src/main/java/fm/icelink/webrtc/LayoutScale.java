package fm.icelink.webrtc;

/**
 * How a video view is fitted into the space laid out for it.
 */
public enum LayoutScale {
    /** The whole picture is shown; bars fill the rest. */
    Contain,
    /** The space is filled; the picture is cropped. */
    Cover,
    /** The space is filled; the picture is stretched. */
    Stretch
}

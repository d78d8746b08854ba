/*
 * A Stream that sets its protocol, formats and DTLS offer at construction and turns the base
 * class's per-link raiseInit, raiseUp and raiseDown calls into its own events. Each call builds
 * fresh args with the conference, link and streamIndex, but only when a handler is set; raiseUp
 * also looks up the stream as negotiated. Each handler field is read once into a local, so the
 * null check and the call use the same delegate even if a handler is added or removed meanwhile.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.SingleAction;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkInitArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * Base of the webrtc streams: a stream that follows each link it runs on. When a link starts,
 * comes up or goes down, the stream raises its own event with the link and its index among the
 * link's streams of its type (and, on up, the stream as negotiated).
 */
public class BaseWebRTCStream extends Stream {

    /**
     * Combined delegates: add and remove replace the field with a new combination through
     * Delegate.combine and Delegate.remove.
     */
    private SingleAction<StreamLinkInitArgs> _onLinkInit;
    private SingleAction<StreamLinkUpArgs> _onLinkUp;
    private SingleAction<StreamLinkDownArgs> _onLinkDown;

    public BaseWebRTCStream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, boolean offerDtls) {
        super(type);
        setProtocol(protocol);
        setFormats(formats);
        setOfferDtls(offerDtls);
    }

    public void addOnLinkInit(SingleAction<StreamLinkInitArgs> value) {
        _onLinkInit = Delegate.combine(_onLinkInit, value);
    }

    public void removeOnLinkInit(SingleAction<StreamLinkInitArgs> value) {
        _onLinkInit = Delegate.remove(_onLinkInit, value);
    }

    public void addOnLinkUp(SingleAction<StreamLinkUpArgs> value) {
        _onLinkUp = Delegate.combine(_onLinkUp, value);
    }

    public void removeOnLinkUp(SingleAction<StreamLinkUpArgs> value) {
        _onLinkUp = Delegate.remove(_onLinkUp, value);
    }

    public void addOnLinkDown(SingleAction<StreamLinkDownArgs> value) {
        _onLinkDown = Delegate.combine(_onLinkDown, value);
    }

    public void removeOnLinkDown(SingleAction<StreamLinkDownArgs> value) {
        _onLinkDown = Delegate.remove(_onLinkDown, value);
    }

    @Override
    protected void raiseInit(LinkInitArgs e, int streamIndex, int absoluteIndex) {
        SingleAction<StreamLinkInitArgs> onLinkInit = _onLinkInit;
        if (onLinkInit != null) {
            StreamLinkInitArgs args = new StreamLinkInitArgs();
            args.setConference(e.getConference());
            args.setLink(e.getLink());
            args.setStreamIndex(streamIndex);
            onLinkInit.invoke(args);
        }
    }

    @Override
    protected void raiseUp(LinkUpArgs e, int streamIndex, int absoluteIndex) {
        SingleAction<StreamLinkUpArgs> onLinkUp = _onLinkUp;
        if (onLinkUp != null) {
            Stream[] negotiatedStreams = e.getNegotiatedStreams();
            StreamLinkUpArgs args = new StreamLinkUpArgs();
            args.setConference(e.getConference());
            args.setLink(e.getLink());
            args.setStreamIndex(streamIndex);
            // The negotiated stream is found by absoluteIndex, not streamIndex; a null array or an
            // index past its end gives null instead of throwing, so with two negotiated streams,
            // absoluteIndex 2 gives null.
            args.setNegotiatedStream((negotiatedStreams != null && absoluteIndex < ArrayExtensions.getLength(negotiatedStreams)) ? negotiatedStreams[absoluteIndex] : null);
            onLinkUp.invoke(args);
        }
    }

    @Override
    protected void raiseDown(LinkDownArgs e, int streamIndex, int absoluteIndex) {
        SingleAction<StreamLinkDownArgs> onLinkDown = _onLinkDown;
        if (onLinkDown != null) {
            StreamLinkDownArgs args = new StreamLinkDownArgs();
            args.setConference(e.getConference());
            args.setLink(e.getLink());
            // Down carries the same fields as init: conference, link and streamIndex, with no
            // negotiated stream.
            args.setStreamIndex(streamIndex);
            onLinkDown.invoke(args);
        }
    }
}

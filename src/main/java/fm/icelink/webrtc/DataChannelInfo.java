package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;
import fm.Guid;
import fm.LockedRandomizer;
import fm.Log;
import fm.icelink.Link;

import java.util.ArrayList;

/**
 * A data channel of a data-channel stream: its label (which the peers match channels by), and
 * the RTP source and cname its messages are sent with. send gives a text message to every peer
 * the stream is up with; messages from peers reach the handlers added with addOnReceive.
 */
public class DataChannelInfo {

    private String _label;
    private String _cname;
    private long _synchronizationSource;
    private DoubleAction<Link, String> _onReceive;
    private final ArrayList<RemoteDataChannelRenderProvider> _renderProviders = new ArrayList<RemoteDataChannelRenderProvider>();

    public DataChannelInfo(String label) {
        _label = label;
        _cname = Guid.newGuid().toString();
        byte[] ssrc = new byte[4];
        do {
            LockedRandomizer.nextBytes(ssrc);
            _synchronizationSource = ((ssrc[0] & 0xFFL) << 24) | ((ssrc[1] & 0xFFL) << 16) | ((ssrc[2] & 0xFFL) << 8) | (ssrc[3] & 0xFFL);
        }
        while (_synchronizationSource == 0);
    }

    public String getLabel() {
        return _label;
    }

    public String getCname() {
        return _cname;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    /**
     * Adds a handler for messages received on the channel: it gets the link (peer) and the text.
     */
    public void addOnReceive(DoubleAction<Link, String> value) {
        _onReceive = Delegate.combine(_onReceive, value);
    }

    public void removeOnReceive(DoubleAction<Link, String> value) {
        _onReceive = Delegate.remove(_onReceive, value);
    }

    void raiseOnReceive(Link link, String data) {
        DoubleAction<Link, String> onReceive = _onReceive;
        if (onReceive != null) {
            onReceive.invoke(link, data);
        }
    }

    /**
     * Sends a text message on the channel to every peer the stream is up with.
     * @return The number of peers it was sent to.
     */
    public int send(String data) {
        RemoteDataChannelRenderProvider[] renderProviders;
        synchronized (_renderProviders) {
            renderProviders = _renderProviders.toArray(new RemoteDataChannelRenderProvider[0]);
        }
        int sent = 0;
        for (RemoteDataChannelRenderProvider renderProvider : renderProviders) {
            if (renderProvider.getLink().getIsClosing() || renderProvider.getLink().getHasClosed()) {
                removeRenderProvider(renderProvider);
                continue;
            }
            try {
                if (renderProvider.render(new DataChannelBuffer(data, _synchronizationSource))) {
                    sent++;
                }
            }
            catch (Exception ex) {
                Log.error("Could not send data-channel message.", ex);
            }
        }
        return sent;
    }

    void addRenderProvider(RemoteDataChannelRenderProvider renderProvider) {
        synchronized (_renderProviders) {
            _renderProviders.add(renderProvider);
        }
    }

    void removeRenderProvider(RemoteDataChannelRenderProvider renderProvider) {
        synchronized (_renderProviders) {
            _renderProviders.remove(renderProvider);
        }
    }
}

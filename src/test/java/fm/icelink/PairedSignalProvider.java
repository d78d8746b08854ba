package fm.icelink;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Test helper: hands each offer/answer and candidate to the peer's provider, in order, on that
 * provider's own thread, as a signalling server would.
 */
public class PairedSignalProvider extends SignalProvider
{
    private final String _peerId;
    private final ExecutorService _deliveries = Executors.newSingleThreadExecutor();
    private PairedSignalProvider _peer;

    private PairedSignalProvider(String peerId)
    {
        super("loopback");
        _peerId = peerId;
    }

    /**
     * Gives a and b providers that signal each other.
     */
    public static void pair(Conference a, Conference b)
    {
        PairedSignalProvider providerA = new PairedSignalProvider("a");
        PairedSignalProvider providerB = new PairedSignalProvider("b");
        providerA._peer = providerB;
        providerB._peer = providerA;
        a.setSignalProvider(providerA);
        b.setSignalProvider(providerB);
    }

    /**
     * Stops the deliveries of the conference's provider, if it has one.
     */
    public static void shutdown(Conference conference)
    {
        if (conference.getSignalProvider() != null)
        {
            ((PairedSignalProvider)conference.getSignalProvider())._deliveries.shutdown();
        }
    }

    public void start(StartArgs startArgs) { }

    public void stop(StopArgs stopArgs) { }

    public void sendOfferAnswer(final SendOfferAnswerArgs e)
    {
        final PairedSignalProvider peer = _peer;
        final ReceiveOfferAnswerArgs args = new ReceiveOfferAnswerArgs();
        args.setOfferAnswer(e.getOfferAnswer());
        args.setPeerId(_peerId);
        peer._deliveries.execute(new Runnable() { public void run() { peer.raiseOfferAnswer(args); } });
    }

    public void sendCandidate(final SendCandidateArgs e)
    {
        final PairedSignalProvider peer = _peer;
        final ReceiveCandidateArgs args = new ReceiveCandidateArgs();
        args.setCandidate(e.getCandidate());
        args.setPeerId(_peerId);
        peer._deliveries.execute(new Runnable() { public void run() { peer.raiseCandidate(args); } });
    }
}

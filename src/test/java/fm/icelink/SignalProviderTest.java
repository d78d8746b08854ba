/*
 * Checks that a SignalProvider passes each received candidate to every handler in the order they
 * were added, and that a removed handler hears no later candidates.
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;

import fm.SingleAction;

import java.util.ArrayList;

import org.junit.Test;

public class SignalProviderTest
{
    @Test
    public void raisesReceivedSignalsToEveryAddedHandler() throws Exception
    {
        // The send and lifecycle hooks do nothing, so only the receive-side handler list is
        // exercised.
        SignalProvider provider = new SignalProvider("conference")
        {
            public void start(StartArgs startArgs) { }
            public void stop(StopArgs stopArgs) { }
            public void sendCandidate(SendCandidateArgs e) { }
            public void sendOfferAnswer(SendOfferAnswerArgs e) { }
        };
        final ArrayList<String> calls = new ArrayList<String>();
        // The value returned on adding is kept so that exactly this handler can be removed later.
        SingleAction<ReceiveCandidateArgs> first = provider.addReceivedCandidate(new SingleAction<ReceiveCandidateArgs>()
        {
            public void invoke(ReceiveCandidateArgs e)
            {
                calls.add("first " + e.getPeerId());
            }
        });
        provider.addReceivedCandidate(new SingleAction<ReceiveCandidateArgs>()
        {
            public void invoke(ReceiveCandidateArgs e)
            {
                calls.add("second " + e.getPeerId());
            }
        });
        ReceiveCandidateArgs args = new ReceiveCandidateArgs();
        args.setPeerId("peer");
        provider.raiseCandidate(args);
        provider.removeReceivedCandidate(first);
        provider.raiseCandidate(args);
        // nothing added: raising does nothing
        provider.raiseOfferAnswer(new ReceiveOfferAnswerArgs());

        // Three entries: both handlers in add order on the first raise, then only the second after
        // removal.
        assertEquals("[first peer, second peer, second peer]", calls.toString());
    }
}

package fm.icelink;

import fm.Global;
import fm.Log;
import fm.StringBuilderExtensions;
import fm.StringExtensions;

import java.util.ArrayList;

/**
 * Represents an ICE check list.
 */
class ICECheckList
{
    
    /**
     * Pairs stay in insertion order. Duplicates are not rejected, so lookups return the first
     * match.
     */
    private ArrayList<ICECandidatePair> __candidatePairs = new ArrayList<ICECandidatePair>();
    private Object __candidatePairsLock = new Object();

    private ICECheckListState _state;

    /**
     * Gets the check list state.
     */
    public ICECheckListState getState() { return _state; } 

    /**
     * Sets the check list state.
     */
    public void setState(ICECheckListState value) { _state = value; } 
    /**
     * Initializes a new instance of the ICECheckList class.
     */
    public ICECheckList() {
    }

    /**
     * Adds a candidate pair to the check list.
     * @param candidatePair The candidate pair to be added.
     */
    public void addCandidatePair(ICECandidatePair candidatePair)
    {
        // If building the log message throws, the error is ignored so the pair is still added.
        synchronized (__candidatePairsLock)
        {
            try
            {
                if (candidatePair != null && candidatePair.getLocalCandidate() != null)
                {
                    Log.debugFormat(
                        "Adding candidate pair {0} for {1} stream.",
                        new String[] {
                            candidatePair.toString(),
                            candidatePair.getLocalCandidate().getSdpMediaType()
                        });
                }
            }
            catch (Exception ex)
            {
            }
            __candidatePairs.add(candidatePair);
        }
    }

    /**
     * Gets all the candidate pairs in the check list.
     */
    public ICECandidatePair[] getCandidatePairs()
    {
        synchronized (__candidatePairsLock)
        {
            // The array is a snapshot taken under the lock. Callers can walk it without the lock,
            // and an empty list gives an empty array.
            ICECandidatePair[] array = new ICECandidatePair[] { };
            return __candidatePairs.toArray(array);
        }
    }

    /**
     * Tries to find a local candidate object that matches
     * the IP address and port parameters.
     * @param ipAddress An IP address.
     * @param port A port.
     */
    public ICECandidate findMatchingLocalCandidate(String ipAddress, int port)
    {
        synchronized (__candidatePairsLock)
        {
            for (ICECandidatePair cp : __candidatePairs)
            {
                // Matches on address and port only. When several pairs share that endpoint, the
                // local candidate of the first such pair is returned.
                if (Global.equals(
                    cp.getLocalCandidate().getIPAddress(), ipAddress) &&
                    cp.getLocalCandidate().getPort() == port)
                {
                    return cp.getLocalCandidate();
                }
            }
            return null;
        }
    }

    /**
     * Tries to find a remote candidate object that matches
     * the IP address and port parameters.
     * @param ipAddress An IP address.
     * @param port A port.
     */
    public ICECandidate findMatchingRemoteCandidate(String ipAddress, int port)
    {
        synchronized (__candidatePairsLock)
        {
            for (ICECandidatePair cp : __candidatePairs)
            {
                if (Global.equals(
                    cp.getRemoteCandidate().getIPAddress(), ipAddress) &&
                    cp.getRemoteCandidate().getPort() == port)
                {
                    return cp.getRemoteCandidate();
                }
            }
            return null;
        }
    }

    /**
     * Tries to find a candidate pair object in the check list
     * that equals the given pair.
     * @param cp The candidate pair to match.
     */
    public ICECandidatePair findMatchingCandidatePair(ICECandidatePair cp)
    {
        synchronized (__candidatePairsLock)
        {
            for (ICECandidatePair candidatePair : __candidatePairs)
            {
                // Uses ICECandidatePair.equals, so any pair with equal local and remote candidates
                // matches, not only the same object.
                if (candidatePair.equals(cp))
                {
                    return candidatePair;
                }
            }
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        // Iterates over a snapshot, so the lock is not held while pairs are formatted.
        for (ICECandidatePair cp : getCandidatePairs())
        {
            StringBuilderExtensions.append(
                result,
                StringExtensions.concat(
                    cp.toString(),
                    "\n"));
        }

        // Only the trailing newline is dropped. An empty list gives an empty string.
        return StringExtensions.trimEnd(result.toString(), new char[] { '\n' });
    }
}

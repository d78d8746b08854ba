package fm.icelink;

import java.util.ArrayList;

/**
 * The pairs of a component whose connectivity checks succeeded, in the order they were found.
 * A pair is kept once however often its checks succeed.
 */
class ICEValidList
{
    private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
    private Object _candidatePairsLock = new Object();

    public void addCandidatePair(ICECandidatePair candidatePair)
    {
        synchronized (_candidatePairsLock)
        {
            for (ICECandidatePair pair : _candidatePairs)
            {
                if (pair == candidatePair)
                {
                    return;
                }
            }
            _candidatePairs.add(candidatePair);
        }
    }

    public ICECandidatePair[] getCandidatePairs()
    {
        synchronized (_candidatePairsLock)
        {
            return _candidatePairs.toArray(new ICECandidatePair[0]);
        }
    }

    public boolean getHasNominated()
    {
        for (ICECandidatePair pair : getCandidatePairs())
        {
            if (pair.getNominated())
            {
                return true;
            }
        }
        return false;
    }
}

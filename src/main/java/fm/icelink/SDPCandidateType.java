package fm.icelink;

/**
 * The candidate types of an SDP candidate line ("typ host", "srflx", "prflx" or "relay").
 */
class SDPCandidateType
{
    public static String getHost()
    {
        return "host";
    }

    public static String getServerReflexive()
    {
        return "srflx";
    }

    public static String getPeerReflexive()
    {
        return "prflx";
    }

    public static String getRelayed()
    {
        return "relay";
    }

    /**
     * The SDP type of a candidate's kind.
     */
    public static String getCandidateTypeForCandidate(ICECandidate candidate)
    {
        if (candidate instanceof ICEUdpServerReflexiveCandidate)
        {
            return getServerReflexive();
        }
        if (candidate instanceof ICEUdpPeerReflexiveCandidate)
        {
            return getPeerReflexive();
        }
        if (candidate instanceof ICEUdpRelayedCandidate || candidate instanceof ICETcpRelayedCandidate)
        {
            return getRelayed();
        }
        return getHost();
    }
}

package fm.icelink;

import fm.NullableInteger;

/**
 * A candidate as it is signalled between peers: an SDP candidate attribute
 * ("a=candidate:...") and the index of the media description it belongs to.
 */
public class Candidate
{
    private String _sdpCandidateAttribute;
    private NullableInteger _sdpMediaIndex = new NullableInteger();

    public String getSdpCandidateAttribute()
    {
        return _sdpCandidateAttribute;
    }

    public void setSdpCandidateAttribute(String value)
    {
        _sdpCandidateAttribute = value;
    }

    public NullableInteger getSdpMediaIndex()
    {
        return _sdpMediaIndex;
    }

    public void setSdpMediaIndex(NullableInteger value)
    {
        _sdpMediaIndex = value;
    }

    /**
     * The ICE type preference of a peer-reflexive candidate (RFC 5245 4.1.2.2).
     */
    public static int getPeerReflexiveTypePreference()
    {
        return 110;
    }

    /**
     * The type from the attribute's "typ" value: srflx and prflx are Public, relay is Relay, host
     * and anything else Private.
     */
    public CandidateType getType()
    {
        String attribute = getSdpCandidateAttribute();
        if (attribute != null)
        {
            String[] tokens = fm.StringExtensions.split(attribute.trim(), new char[] { ' ' });
            for (int i = 0; i + 1 < tokens.length; i++)
            {
                if (tokens[i].equals("typ"))
                {
                    if (tokens[i + 1].equals("srflx") || tokens[i + 1].equals("prflx"))
                    {
                        return CandidateType.Public;
                    }
                    if (tokens[i + 1].equals("relay"))
                    {
                        return CandidateType.Relay;
                    }
                    break;
                }
            }
        }
        return CandidateType.Private;
    }

    /**
     * The candidate as JSON, for a signalling channel.
     */
    public static String toJson(Candidate candidate)
    {
        return Serializer.serializeCandidate(candidate);
    }

    public static Candidate fromJson(String candidateJson) throws Exception
    {
        return Serializer.deserializeCandidate(candidateJson);
    }
}

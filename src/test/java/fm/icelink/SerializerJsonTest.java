/*
 * Round-trips objects through the callback-based JSON API of fm.Serializer, with the fields
 * written for OfferAnswer and Candidate. serializeObject asks a SerializeCallback to fill a map of
 * property names to already-serialized JSON values. deserializeObject creates an instance through
 * an EmptyFunction, then calls a DeserializeCallback once per property with its raw JSON text. The
 * array variants apply the same callbacks to each element. Null objects and arrays are expected to
 * map to the literal "null".
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.DeserializeCallback;
import fm.EmptyFunction;
import fm.NullableBoolean;
import fm.NullableInteger;
import fm.SerializeCallback;
import fm.Serializer;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/**
 * The JSON engine with the fields fm.icelink.Serializer writes for OfferAnswer and Candidate.
 */
public class SerializerJsonTest
{
    @Test
    public void offerAnswerAndCandidatesRoundTrip() throws Exception
    {
        OfferAnswer offer = new OfferAnswer();
        offer.setIsOffer(true);
        // The non-ASCII character checks that string escaping keeps text beyond ASCII intact.
        offer.setTieBreaker("4f1c\u00e9");
        // CR/LF line breaks, double quotes and a backslash all need JSON escaping; the assertions
        // below require them back byte for byte.
        offer.setSdpMessage("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=\"quoted\" \\ back\r\n");
        String json = Serializer.serializeObject(offer, new SerializeCallback<OfferAnswer>()
        {
            public void invoke(OfferAnswer o, HashMap<String, String> jsonObject)
            {
                // Each map value is itself JSON text, so strings go through serializeString, which
                // adds the quotes and escapes.
                jsonObject.put("sdpMessage", Serializer.serializeString(o.getSdpMessage()));
                jsonObject.put("tieBreaker", Serializer.serializeString(o.getTieBreaker()));
                // A plain boolean is wrapped in NullableBoolean because serializeBoolean takes the
                // nullable form.
                jsonObject.put("isOffer", Serializer.serializeBoolean(new NullableBoolean(o.getIsOffer())));
            }
        });
        // Padding the JSON with spaces checks that leading and trailing whitespace is accepted.
        OfferAnswer read = Serializer.deserializeObject(" " + json + " ", new EmptyFunction<OfferAnswer>()
        {
            public OfferAnswer invoke()
            {
                return new OfferAnswer();
            }
        }, new DeserializeCallback<OfferAnswer>()
        {
            public void invoke(OfferAnswer o, String name, String valueJson)
            {
                // The callback sees every property name, so each field is matched by name, and
                // names it does not know are ignored.
                if (name.equals("sdpMessage")) o.setSdpMessage(Serializer.deserializeString(valueJson));
                if (name.equals("tieBreaker")) o.setTieBreaker(Serializer.deserializeString(valueJson));
                if (name.equals("isOffer")) o.setIsOffer(Serializer.deserializeBoolean(valueJson).getValue());
            }
        });
        assertEquals(offer.getSdpMessage(), read.getSdpMessage());
        assertEquals(offer.getTieBreaker(), read.getTieBreaker());
        assertTrue(read.getIsOffer());

        Candidate host = new Candidate();
        host.setSdpCandidateAttribute("a=candidate:1 1 udp 2130706431 127.0.0.1 5000 typ host");
        // Only the host candidate gets a media index; the relay candidate leaves it unset to test
        // the no-value path.
        host.setSdpMediaIndex(new NullableInteger(0));
        Candidate relay = new Candidate();
        relay.setSdpCandidateAttribute("a=candidate:2 1 udp 16777215 127.0.0.1 5002 typ relay raddr 127.0.0.1 rport 5000");
        SerializeCallback<Candidate> write = new SerializeCallback<Candidate>()
        {
            public void invoke(Candidate c, HashMap<String, String> jsonObject)
            {
                jsonObject.put("sdpCandidateAttribute", Serializer.serializeString(c.getSdpCandidateAttribute()));
                jsonObject.put("sdpMediaIndex", Serializer.serializeInteger(c.getSdpMediaIndex()));
            }
        };
        // Both elements are written with the same callback, in array order, which the indexed
        // reads below rely on.
        String array = Serializer.serializeObjectArray(new Candidate[] { host, relay }, write);
        ArrayList<Candidate> candidates = Serializer.deserializeObjectArray(array, new EmptyFunction<Candidate>()
        {
            public Candidate invoke()
            {
                return new Candidate();
            }
        }, new DeserializeCallback<Candidate>()
        {
            public void invoke(Candidate c, String name, String valueJson)
            {
                if (name.equals("sdpCandidateAttribute")) c.setSdpCandidateAttribute(Serializer.deserializeString(valueJson));
                if (name.equals("sdpMediaIndex")) c.setSdpMediaIndex(Serializer.deserializeInteger(valueJson));
            }
        });
        assertEquals(2, candidates.size());
        assertEquals(host.getSdpCandidateAttribute(), candidates.get(0).getSdpCandidateAttribute());
        // Index 0 must survive as a real value and not be lost as falsy or empty.
        assertEquals(0, candidates.get(0).getSdpMediaIndex().getValue());
        // The type is not serialized; it is derived from the "typ" field of the candidate line,
        // where host gives Private and relay gives Relay.
        assertEquals(CandidateType.Private, candidates.get(0).getType());
        assertEquals(CandidateType.Relay, candidates.get(1).getType());
        // An unset NullableInteger is written in a form that deserializeInteger reads back as
        // having no value.
        assertFalse(candidates.get(1).getSdpMediaIndex().getHasValue());

        // null objects and arrays are "null" both ways
        assertEquals("null", Serializer.serializeObject(null, write));
        // With input "null" the factory and callback are never used, so passing null for both is
        // allowed here.
        assertNull(Serializer.deserializeObjectArray("null", null, null));
    }
}

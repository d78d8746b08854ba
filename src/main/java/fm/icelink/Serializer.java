/*
 * Converts this package's argument, candidate, offer/answer, stream and enum types to and from
 * JSON text, with fm.Serializer doing the low-level parsing and writing. Each object type follows
 * one pattern: deserializeX gives fm.Serializer a factory for an empty instance plus a per-key
 * callback that matches the key name and calls a setter, and serializeX gives it a callback that
 * fills a key-to-JSON-text map. Enums go through explicit string tables in both directions, and
 * enum arrays are joined and split by hand around brackets and commas. Nested values reuse one
 * another: streams carry format and encryption-mode arrays, and argument objects embed
 * offer/answer or candidate JSON through those types' toJson and fromJson. Exceptions raised
 * inside the factories and callbacks are caught and dropped, so a field that fails to read keeps
 * its constructed value.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.DeserializeCallback;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.NullableBoolean;
import fm.NullableInteger;
import fm.SerializeCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holder of static conversion helpers with no fields, so no call depends on an earlier call having
 * been made.
 */
class Serializer
{
    /**
     * Factory for deserializeAcceptArgs; AcceptArgs needs an OfferAnswer at construction, so a
     * blank one is supplied here and later replaced if the JSON carries an "offerAnswer" key.
     */
    static AcceptArgs acceptAcceptArgs() throws Exception, Exception
    {
        AcceptArgs acceptArgs = new AcceptArgs(new OfferAnswer());
        return acceptArgs;
    }

    /**
     * This and the factories below each return a newly constructed, unfilled instance; the
     * deserializers call them once per JSON object, so no two results share an instance.
     */
    static AcceptCompleteArgs acceptAcceptCompleteArgs()
    {
        AcceptCompleteArgs acceptCompleteArgs = new AcceptCompleteArgs();
        return acceptCompleteArgs;
    }

    static AcceptFailureArgs acceptAcceptFailureArgs()
    {
        AcceptFailureArgs acceptFailureArgs = new AcceptFailureArgs();
        return acceptFailureArgs;
    }

    static AcceptSuccessArgs acceptAcceptSuccessArgs()
    {
        AcceptSuccessArgs acceptSuccessArgs = new AcceptSuccessArgs();
        return acceptSuccessArgs;
    }

    static CloseArgs closeCloseArgs()
    {
        CloseArgs closeArgs = new CloseArgs();
        return closeArgs;
    }

    static CloseCompleteArgs closeCloseCompleteArgs()
    {
        CloseCompleteArgs closeCompleteArgs = new CloseCompleteArgs();
        return closeCompleteArgs;
    }

    /**
     * Called once per element by deserializeCandidateArray and once by deserializeCandidate,
     * giving each parsed candidate its own object.
     */
    static Candidate createCandidate()
    {
        Candidate candidate = new Candidate();
        return candidate;
    }

    static CreateCompleteArgs createCompleteCreateCompleteArgs()
    {
        CreateCompleteArgs createCompleteArgs = new CreateCompleteArgs();
        return createCompleteArgs;
    }

    static CreateArgs createCreateArgs()
    {
        CreateArgs createArgs = new CreateArgs();
        return createArgs;
    }

    static CreateFailureArgs createCreateFailureArgs()
    {
        CreateFailureArgs createFailureArgs = new CreateFailureArgs();
        return createFailureArgs;
    }

    static CreateSuccessArgs createCreateSuccessArgs()
    {
        CreateSuccessArgs createSuccessArgs = new CreateSuccessArgs();
        return createSuccessArgs;
    }

    static LinkCandidateArgs createLinkCandidateArgs()
    {
        LinkCandidateArgs linkCandidateArgs = new LinkCandidateArgs();
        return linkCandidateArgs;
    }

    static LinkDownArgs createLinkDownArgs()
    {
        LinkDownArgs linkDownArgs = new LinkDownArgs();
        return linkDownArgs;
    }

    static LinkInitArgs createLinkInitArgs()
    {
        LinkInitArgs linkInitArgs = new LinkInitArgs();
        return linkInitArgs;
    }

    static LinkOfferAnswerArgs createLinkOfferAnswerArgs()
    {
        LinkOfferAnswerArgs linkOfferAnswerArgs = new LinkOfferAnswerArgs();
        return linkOfferAnswerArgs;
    }

    static LinkUpArgs createLinkUpArgs()
    {
        LinkUpArgs linkUpArgs = new LinkUpArgs();
        return linkUpArgs;
    }

    /**
     * Blank OfferAnswer for deserializeOfferAnswer; every property it ends up with comes from
     * deserializeOfferAnswerCallback.
     */
    static OfferAnswer createOfferAnswer()
    {
        OfferAnswer offerAnswer = new OfferAnswer();
        return offerAnswer;
    }

    /**
     * Stream needs a type at construction; Application is only a starting value, overwritten when
     * the JSON has a "type" key, so stream JSON without that key comes back as an application
     * stream.
     */
    static Stream createStream()
    {
        Stream stream = new Stream(StreamType.Application);
        return stream;
    }

    static StreamFormat createStreamFormat()
    {
        StreamFormat streamFormat = new StreamFormat();
        return streamFormat;
    }

    /**
     * Parses AcceptArgs JSON: fm.Serializer.deserializeObject calls the factory for an empty
     * instance, then hands each key and its raw JSON value to deserializeAcceptArgsCallback.
     */
    public static AcceptArgs deserializeAcceptArgs(String acceptArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(acceptArgsJson, new EmptyFunction<AcceptArgs>() {public AcceptArgs invoke() {
            AcceptArgs returnVal = null;
            try
            {
                // acceptAcceptArgs declares checked exceptions, so the factory catches them and
                // returns null instead of throwing out of invoke.
                returnVal = acceptAcceptArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<AcceptArgs>() {public void invoke(AcceptArgs acceptArgs, String name, String valueJson) {
            try
            {
                // A failure while reading one field is caught here, so the caller gets the object
                // back with that field left as constructed rather than seeing the exception.
                deserializeAcceptArgsCallback(acceptArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Maps key names to setters; only "offerAnswer" is read, other keys are ignored, and a null
     * name is skipped before Global.equals is reached.
     */
    static void deserializeAcceptArgsCallback(AcceptArgs acceptArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "offerAnswer"))
            {
                // The value is the nested offer/answer JSON text, passed whole to
                // OfferAnswer.fromJson instead of being parsed field by field here.
                acceptArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
            }
        }
    }

    /**
     * Same factory-plus-callback flow as deserializeAcceptArgs, producing AcceptCompleteArgs.
     */
    public static AcceptCompleteArgs deserializeAcceptCompleteArgs(String acceptCompleteArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(acceptCompleteArgsJson, new EmptyFunction<AcceptCompleteArgs>() {public AcceptCompleteArgs invoke() {
            AcceptCompleteArgs returnVal = null;
            try
            {
                returnVal = acceptAcceptCompleteArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<AcceptCompleteArgs>() {public void invoke(AcceptCompleteArgs acceptCompleteArgs, String name, String valueJson) {
            try
            {
                deserializeAcceptCompleteArgsCallback(acceptCompleteArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Only "offerAnswer" is read; any other key leaves the instance untouched.
     */
    static void deserializeAcceptCompleteArgsCallback(AcceptCompleteArgs acceptCompleteArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "offerAnswer"))
            {
                acceptCompleteArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
            }
        }
    }

    /**
     * Parses AcceptFailureArgs JSON through the shared factory and field-callback flow; the
     * callback also restores the failure message.
     */
    public static AcceptFailureArgs deserializeAcceptFailureArgs(String acceptFailureArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(acceptFailureArgsJson, new EmptyFunction<AcceptFailureArgs>() {public AcceptFailureArgs invoke() {
            AcceptFailureArgs returnVal = null;
            try
            {
                returnVal = acceptAcceptFailureArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<AcceptFailureArgs>() {public void invoke(AcceptFailureArgs acceptFailureArgs, String name, String valueJson) {
            try
            {
                deserializeAcceptFailureArgsCallback(acceptFailureArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Reads two keys: "offerAnswer" as nested JSON and "exceptionMessage" as a string that becomes
     * the message of a new plain Exception, so only the message text survives a round trip, not
     * the original exception type or stack trace.
     */
    static void deserializeAcceptFailureArgsCallback(AcceptFailureArgs acceptFailureArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            // The negated test sends every name other than "offerAnswer" to the inner check; the
            // else branch is the "offerAnswer" case.
            if (!Global.equals(s, "offerAnswer"))
            {
                if (Global.equals(s, "exceptionMessage"))
                {
                    acceptFailureArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
                }
            }
            else
            {
                acceptFailureArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
            }
        }
    }

    /**
     * Parses AcceptSuccessArgs JSON the same way as the other accept arguments.
     */
    public static AcceptSuccessArgs deserializeAcceptSuccessArgs(String acceptSuccessArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(acceptSuccessArgsJson, new EmptyFunction<AcceptSuccessArgs>() {public AcceptSuccessArgs invoke() {
            AcceptSuccessArgs returnVal = null;
            try
            {
                returnVal = acceptAcceptSuccessArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<AcceptSuccessArgs>() {public void invoke(AcceptSuccessArgs acceptSuccessArgs, String name, String valueJson) {
            try
            {
                deserializeAcceptSuccessArgsCallback(acceptSuccessArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Reads only the nested "offerAnswer" JSON.
     */
    static void deserializeAcceptSuccessArgsCallback(AcceptSuccessArgs acceptSuccessArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "offerAnswer"))
            {
                acceptSuccessArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
            }
        }
    }

    /**
     * Parses one candidate object; field handling is shared with deserializeCandidateArray through
     * deserializeCandidateCallback.
     */
    public static Candidate deserializeCandidate(String candidateJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(candidateJson, new EmptyFunction<Candidate>() {public Candidate invoke() {
            Candidate returnVal = null;
            try
            {
                returnVal = createCandidate();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<Candidate>() {public void invoke(Candidate candidate, String name, String valueJson) {
            try
            {
                deserializeCandidateCallback(candidate, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Parses a JSON array of candidate objects with fm.Serializer.deserializeObjectArray, building
     * each element from createCandidate and filling it through deserializeCandidateCallback;
     * serializeCandidateArray writes the matching form with serializeObjectArray.
     */
    public static Candidate[] deserializeCandidateArray(String candidatesJson) throws Exception, Exception
    {
        ArrayList<Candidate> array = fm.Serializer.deserializeObjectArray(candidatesJson, new EmptyFunction<Candidate>() {public Candidate invoke() {
            Candidate returnVal = null;
            try
            {
                returnVal = createCandidate();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<Candidate>() {public void invoke(Candidate candidate, String name, String valueJson) {
            try
            {
                deserializeCandidateCallback(candidate, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
        // A null list from the parser becomes a null array rather than an empty one; otherwise the
        // list is copied into a typed Candidate array.
        return array == null ? null : array.toArray(new Candidate[0]);
    }

    /**
     * Reads "sdpCandidateAttribute" and "sdpMediaIndex"; any other key is ignored, and a null name
     * is skipped.
     */
    static void deserializeCandidateCallback(Candidate candidate, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (!Global.equals(s, "sdpCandidateAttribute"))
            {
                if (Global.equals(s, "sdpMediaIndex"))
                {
                    // The result of deserializeInteger goes straight to the setter without
                    // getValue(), unlike the Stream and StreamFormat integers, so the setter
                    // receives that result object itself.
                    candidate.setSdpMediaIndex(fm.Serializer.deserializeInteger(valueJson));
                }
            }
            else
            {
                // A null decoded string, as from a JSON null, leaves the attribute unset.
                String sdpAttribute = fm.Serializer.deserializeString(valueJson);
                if (sdpAttribute != null)
                {
                    // Normalises the attribute to carry the SDP "a=" prefix, the same rule
                    // serializeCandidateCallback applies when writing; for example "candidate:1 1
                    // udp" becomes "a=candidate:1 1 udp", while text already starting with "a=" is
                    // kept as is.
                    if (!sdpAttribute.startsWith("a="))
                    {
                        sdpAttribute = fm.StringExtensions.concat("a=", sdpAttribute);
                    }
                    candidate.setSdpCandidateAttribute(sdpAttribute);
                }
            }
        }
    }

    /**
     * Decodes the JSON string and matches it case-sensitively against the names
     * serializeCandidateMode writes, "early" and "late"; any other text throws an Exception, which
     * reaches the caller.
     */
    public static CandidateMode deserializeCandidateMode(String candidateModeJson) throws Exception, Exception
    {
        CandidateMode candidateMode;
        String candidateModeString = fm.Serializer.deserializeString(candidateModeJson);
        if (candidateModeString.equals("early"))
        {
            candidateMode = CandidateMode.Early;
        }
        else if (candidateModeString.equals("late"))
        {
            candidateMode = CandidateMode.Late;
        }
        else
        {
            throw new Exception("Unknown candidate mode.");
        }
        return candidateMode;
    }

    /**
     * Hand-parses a JSON array of candidate-mode strings. Returns null for null or empty input,
     * the literal text null, input shorter than two characters, or input not both starting with
     * '[' and ending with ']'; nothing is trimmed, so surrounding whitespace also yields null.
     */
    public static CandidateMode[] deserializeCandidateModeArray(String candidateModesJson) throws Exception, Exception
    {
        CandidateMode[] candidateModes = null;
        // A length of at least two guarantees that both the first and last characters exist for
        // the bracket test.
        if ((!fm.StringExtensions.isNullOrEmpty(candidateModesJson) && !Global.equals(candidateModesJson, "null")) && fm.StringExtensions.getLength(candidateModesJson) >= 2)
        {
            if (candidateModesJson.charAt(0) == '[' && candidateModesJson.charAt(fm.StringExtensions.getLength(candidateModesJson) - 1) == ']')
            {
                // The inner text is taken with start 1 and length minus 2, e.g. start 1 and 14 for
                // the 16-character ["early","late"], the span between the brackets when the second
                // argument is a count; it is then split at every comma, which holds up because
                // neither mode name contains a comma.
                String[] candidateModesArray = fm.StringExtensions.split(fm.StringExtensions.substring(candidateModesJson, 1, fm.StringExtensions.getLength(candidateModesJson) - 2), new char[] { (char) ','
                    });

                // One output slot per comma-separated piece; each piece is decoded by
                // deserializeCandidateMode, so a single unknown name aborts the whole array with
                // an exception.
                candidateModes = new CandidateMode[ArrayExtensions.getLength(candidateModesArray)];
                for (int i = 0; i < ArrayExtensions.getLength(candidateModesArray); i++)
                {
                    candidateModes[i] = deserializeCandidateMode(candidateModesArray[i]);
                }
            }
        }
        return candidateModes;
    }

    /**
     * Decodes the three candidate type names, "private", "public" and "relay", exactly as
     * serializeCandidateType writes them; any other text throws.
     */
    public static CandidateType deserializeCandidateType(String candidateTypeJson) throws Exception, Exception
    {
        CandidateType candidateType;
        String candidateTypeString = fm.Serializer.deserializeString(candidateTypeJson);
        if (candidateTypeString.equals("private"))
        {
            candidateType = CandidateType.Private;
        }
        else if (candidateTypeString.equals("public"))
        {
            candidateType = CandidateType.Public;
        }
        else if (candidateTypeString.equals("relay"))
        {
            candidateType = CandidateType.Relay;
        }
        else
        {
            throw new Exception("Unknown candidate type.");
        }
        return candidateType;
    }

    /**
     * Same bracket-and-comma reader as deserializeCandidateModeArray, producing CandidateType
     * values; it returns null for null, "null", too-short or unbracketed input.
     */
    public static CandidateType[] deserializeCandidateTypeArray(String candidateTypesJson) throws Exception, Exception
    {
        CandidateType[] candidateTypes = null;
        if ((!fm.StringExtensions.isNullOrEmpty(candidateTypesJson) && !Global.equals(candidateTypesJson, "null")) && fm.StringExtensions.getLength(candidateTypesJson) >= 2)
        {
            if (candidateTypesJson.charAt(0) == '[' && candidateTypesJson.charAt(fm.StringExtensions.getLength(candidateTypesJson) - 1) == ']')
            {
                // Elements come from splitting the text between the brackets at commas; each piece
                // still carries its JSON quoting for deserializeCandidateType to decode.
                String[] candidateTypesArray = fm.StringExtensions.split(fm.StringExtensions.substring(candidateTypesJson, 1, fm.StringExtensions.getLength(candidateTypesJson) - 2), new char[] { (char) ','
                    });

                candidateTypes = new CandidateType[ArrayExtensions.getLength(candidateTypesArray)];
                for (int i = 0; i < ArrayExtensions.getLength(candidateTypesArray); i++)
                {
                    candidateTypes[i] = deserializeCandidateType(candidateTypesArray[i]);
                }
            }
        }
        return candidateTypes;
    }

    /**
     * Parses CloseArgs JSON through the shared factory and field-callback flow.
     */
    public static CloseArgs deserializeCloseArgs(String closeArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(closeArgsJson, new EmptyFunction<CloseArgs>() {public CloseArgs invoke() {
            CloseArgs returnVal = null;
            try
            {
                returnVal = closeCloseArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<CloseArgs>() {public void invoke(CloseArgs closeArgs, String name, String valueJson) {
            try
            {
                deserializeCloseArgsCallback(closeArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Reads the "reason" string only; a JSON null reason is handed to the setter as whatever
     * deserializeString returns for it.
     */
    static void deserializeCloseArgsCallback(CloseArgs closeArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "reason"))
            {
                closeArgs.setReason(fm.Serializer.deserializeString(valueJson));
            }
        }
    }

    /**
     * Parses CloseCompleteArgs JSON, recovering both the reason and any failure message.
     */
    public static CloseCompleteArgs deserializeCloseCompleteArgs(String closeCompleteArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(closeCompleteArgsJson, new EmptyFunction<CloseCompleteArgs>() {public CloseCompleteArgs invoke() {
            CloseCompleteArgs returnVal = null;
            try
            {
                returnVal = closeCloseCompleteArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<CloseCompleteArgs>() {public void invoke(CloseCompleteArgs closeCompleteArgs, String name, String valueJson) {
            try
            {
                deserializeCloseCompleteArgsCallback(closeCompleteArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * "reason" is read as a string and "exceptionMessage" becomes a new Exception carrying only
     * that message; other keys are ignored.
     */
    static void deserializeCloseCompleteArgsCallback(CloseCompleteArgs closeCompleteArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (!Global.equals(s, "reason"))
            {
                if (Global.equals(s, "exceptionMessage"))
                {
                    closeCompleteArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
                }
            }
            else
            {
                closeCompleteArgs.setReason(fm.Serializer.deserializeString(valueJson));
            }
        }
    }

    /**
     * Parses CreateArgs JSON; since the callback reads no keys, the result is what
     * createCreateArgs built, whatever the JSON contains.
     */
    public static CreateArgs deserializeCreateArgs(String createArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(createArgsJson, new EmptyFunction<CreateArgs>() {public CreateArgs invoke() {
            CreateArgs returnVal = null;
            try
            {
                returnVal = createCreateArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<CreateArgs>() {public void invoke(CreateArgs createArgs, String name, String valueJson) {
            try
            {
                deserializeCreateArgsCallback(createArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Intentionally reads nothing; serializeCreateArgsCallback writes no keys either, so the two
     * stay symmetric.
     */
    static void deserializeCreateArgsCallback(CreateArgs createArgs, String name, String valueJson)
    {
    }

    /**
     * Parses CreateCompleteArgs JSON; the result carries only constructor defaults because the
     * callback ignores every key.
     */
    public static CreateCompleteArgs deserializeCreateCompleteArgs(String createCompleteArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(createCompleteArgsJson, new EmptyFunction<CreateCompleteArgs>() {public CreateCompleteArgs invoke() {
            CreateCompleteArgs returnVal = null;
            try
            {
                returnVal = createCompleteCreateCompleteArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<CreateCompleteArgs>() {public void invoke(CreateCompleteArgs createCompleteArgs, String name, String valueJson) {
            try
            {
                deserializeCreateCompleteArgsCallback(createCompleteArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * No keys are read, matching serializeCreateCompleteArgsCallback, which writes none.
     */
    static void deserializeCreateCompleteArgsCallback(CreateCompleteArgs createCompleteArgs, String name, String valueJson)
    {
    }

    /**
     * Parses CreateFailureArgs JSON, rebuilding only the failure message.
     */
    public static CreateFailureArgs deserializeCreateFailureArgs(String createFailureArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(createFailureArgsJson, new EmptyFunction<CreateFailureArgs>() {public CreateFailureArgs invoke() {
            CreateFailureArgs returnVal = null;
            try
            {
                returnVal = createCreateFailureArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<CreateFailureArgs>() {public void invoke(CreateFailureArgs createFailureArgs, String name, String valueJson) {
            try
            {
                deserializeCreateFailureArgsCallback(createFailureArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * "exceptionMessage" becomes the message of a new plain Exception; the original exception type
     * is not carried in the JSON.
     */
    static void deserializeCreateFailureArgsCallback(CreateFailureArgs createFailureArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "exceptionMessage"))
            {
                createFailureArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
            }
        }
    }

    /**
     * Parses CreateSuccessArgs JSON through the shared factory and field-callback flow.
     */
    public static CreateSuccessArgs deserializeCreateSuccessArgs(String createSuccessArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(createSuccessArgsJson, new EmptyFunction<CreateSuccessArgs>() {public CreateSuccessArgs invoke() {
            CreateSuccessArgs returnVal = null;
            try
            {
                returnVal = createCreateSuccessArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<CreateSuccessArgs>() {public void invoke(CreateSuccessArgs createSuccessArgs, String name, String valueJson) {
            try
            {
                deserializeCreateSuccessArgsCallback(createSuccessArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Reads the nested "offerAnswer" JSON through OfferAnswer.fromJson; other keys are ignored.
     */
    static void deserializeCreateSuccessArgsCallback(CreateSuccessArgs createSuccessArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "offerAnswer"))
            {
                createSuccessArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
            }
        }
    }

    /**
     * Maps wire names to EncryptionMode. The name "aes128Strong" maps to EncryptionMode.Default,
     * and serializeEncryptionMode writes Default back as "aes128Strong", so the pair round-trips;
     * unknown names throw.
     */
    public static EncryptionMode deserializeEncryptionMode(String encryptionModeJson) throws Exception, Exception
    {
        EncryptionMode encryptionMode;
        String encryptionModeString = fm.Serializer.deserializeString(encryptionModeJson);
        if (encryptionModeString.equals("aes128Strong"))
        {
            encryptionMode = EncryptionMode.Default;
        }
        else if (encryptionModeString.equals("aes128Weak"))
        {
            encryptionMode = EncryptionMode.Aes128Weak;
        }
        else if (encryptionModeString.equals("null"))
        {
            encryptionMode = EncryptionMode.Null;
        }
        else if (encryptionModeString.equals("nullStrong"))
        {
            encryptionMode = EncryptionMode.NullStrong;
        }
        else if (encryptionModeString.equals("nullWeak"))
        {
            encryptionMode = EncryptionMode.NullWeak;
        }
        else
        {
            throw new Exception("Unknown encryption mode.");
        }
        return encryptionMode;
    }

    /**
     * Bracket-and-comma reader for encryption modes, used by deserializeStreamCallback for the
     * "encryptionModes" key; it returns null for null, "null", too-short or unbracketed input,
     * which leaves a stream with a null mode array.
     */
    public static EncryptionMode[] deserializeEncryptionModeArray(String encryptionModesJson) throws Exception, Exception
    {
        EncryptionMode[] encryptionModes = null;
        if ((!fm.StringExtensions.isNullOrEmpty(encryptionModesJson) && !Global.equals(encryptionModesJson, "null")) && fm.StringExtensions.getLength(encryptionModesJson) >= 2)
        {
            if (encryptionModesJson.charAt(0) == '[' && encryptionModesJson.charAt(fm.StringExtensions.getLength(encryptionModesJson) - 1) == ']')
            {
                String[] encryptionModesArray = fm.StringExtensions.split(fm.StringExtensions.substring(encryptionModesJson, 1, fm.StringExtensions.getLength(encryptionModesJson) - 2), new char[] { (char) ','
                    });

                encryptionModes = new EncryptionMode[ArrayExtensions.getLength(encryptionModesArray)];
                for (int i = 0; i < ArrayExtensions.getLength(encryptionModesArray); i++)
                {
                    // Each piece is decoded by deserializeEncryptionMode, so one unknown name
                    // makes the whole array throw and, inside a stream, leaves the stream's
                    // encryption modes as they were.
                    encryptionModes[i] = deserializeEncryptionMode(encryptionModesArray[i]);
                }
            }
        }
        return encryptionModes;
    }

    /**
     * Maps "active" and "passive" to their roles and "actpass" to EncryptionRole.Default, the
     * inverse of serializeEncryptionRole; any other name throws.
     */
    public static EncryptionRole deserializeEncryptionRole(String encryptionRoleJson) throws Exception, Exception
    {
        EncryptionRole encryptionRole;
        String encryptionRoleString = fm.Serializer.deserializeString(encryptionRoleJson);
        if (encryptionRoleString.equals("active"))
        {
            encryptionRole = EncryptionRole.Active;
        }
        else if (encryptionRoleString.equals("actpass"))
        {
            encryptionRole = EncryptionRole.Default;
        }
        else if (encryptionRoleString.equals("passive"))
        {
            encryptionRole = EncryptionRole.Passive;
        }
        else
        {
            throw new Exception("Unknown encryption role.");
        }
        return encryptionRole;
    }

    /**
     * Same reader shape as the other enum arrays, producing EncryptionRole values; this class
     * itself only ever writes and reads a single role per stream.
     */
    public static EncryptionRole[] deserializeEncryptionRoleArray(String encryptionRolesJson) throws Exception, Exception
    {
        EncryptionRole[] encryptionRoles = null;
        if ((!fm.StringExtensions.isNullOrEmpty(encryptionRolesJson) && !Global.equals(encryptionRolesJson, "null")) && fm.StringExtensions.getLength(encryptionRolesJson) >= 2)
        {
            if (encryptionRolesJson.charAt(0) == '[' && encryptionRolesJson.charAt(fm.StringExtensions.getLength(encryptionRolesJson) - 1) == ']')
            {
                String[] encryptionRolesArray = fm.StringExtensions.split(fm.StringExtensions.substring(encryptionRolesJson, 1, fm.StringExtensions.getLength(encryptionRolesJson) - 2), new char[] { (char) ','
                    });

                encryptionRoles = new EncryptionRole[ArrayExtensions.getLength(encryptionRolesArray)];
                for (int i = 0; i < ArrayExtensions.getLength(encryptionRolesArray); i++)
                {
                    encryptionRoles[i] = deserializeEncryptionRole(encryptionRolesArray[i]);
                }
            }
        }
        return encryptionRoles;
    }

    /**
     * Parses LinkCandidateArgs JSON, whose one field is a nested candidate.
     */
    public static LinkCandidateArgs deserializeLinkCandidateArgs(String linkCandidateArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(linkCandidateArgsJson, new EmptyFunction<LinkCandidateArgs>() {public LinkCandidateArgs invoke() {
            LinkCandidateArgs returnVal = null;
            try
            {
                returnVal = createLinkCandidateArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<LinkCandidateArgs>() {public void invoke(LinkCandidateArgs linkCandidateArgs, String name, String valueJson) {
            try
            {
                deserializeLinkCandidateArgsCallback(linkCandidateArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * The "candidate" value is nested candidate JSON handed to Candidate.fromJson; other keys are
     * ignored.
     */
    static void deserializeLinkCandidateArgsCallback(LinkCandidateArgs linkCandidateArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "candidate"))
            {
                linkCandidateArgs.setCandidate(Candidate.fromJson(valueJson));
            }
        }
    }

    /**
     * Parses LinkDownArgs JSON, restoring the failure message and the five status flags.
     */
    public static LinkDownArgs deserializeLinkDownArgs(String linkDownArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(linkDownArgsJson, new EmptyFunction<LinkDownArgs>() {public LinkDownArgs invoke() {
            LinkDownArgs returnVal = null;
            try
            {
                returnVal = createLinkDownArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<LinkDownArgs>() {public void invoke(LinkDownArgs linkDownArgs, String name, String valueJson) {
            try
            {
                deserializeLinkDownArgsCallback(linkDownArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Reads "exceptionMessage" and five boolean flags. Each flag is set only when
     * deserializeBoolean reports a value, so a JSON null or unparseable value leaves that flag as
     * LinkDownArgs was constructed.
     */
    static void deserializeLinkDownArgsCallback(LinkDownArgs linkDownArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            // The negated test sends every key other than "exceptionMessage" down the flag chain;
            // the else branch rebuilds a plain Exception from the message text.
            if (!Global.equals(s, "exceptionMessage"))
            {
                if (Global.equals(s, "timedOut"))
                {
                    NullableBoolean timedOut = fm.Serializer.deserializeBoolean(valueJson);
                    if (timedOut.getHasValue())
                    {
                        linkDownArgs.setTimedOut(timedOut.getValue());
                    }
                }
                else if (Global.equals(s, "isSwitchingRoles"))
                {
                    NullableBoolean isSwitchingRoles = fm.Serializer.deserializeBoolean(valueJson);
                    if (isSwitchingRoles.getHasValue())
                    {
                        linkDownArgs.setIsSwitchingRoles(isSwitchingRoles.getValue());
                    }
                }
                else if (Global.equals(s, "deadStreamDetected"))
                {
                    NullableBoolean deadStreamDetected = fm.Serializer.deserializeBoolean(valueJson);
                    if (deadStreamDetected.getHasValue())
                    {
                        linkDownArgs.setDeadStreamDetected(deadStreamDetected.getValue());
                    }
                }
                else if (Global.equals(s, "relayFailureDetected"))
                {
                    NullableBoolean relayFailureDetected = fm.Serializer.deserializeBoolean(valueJson);
                    if (relayFailureDetected.getHasValue())
                    {
                        linkDownArgs.setRelayFailureDetected(relayFailureDetected.getValue());
                    }
                }
                else if (Global.equals(s, "newOfferReceived"))
                {
                    NullableBoolean newOfferReceived = fm.Serializer.deserializeBoolean(valueJson);
                    if (newOfferReceived.getHasValue())
                    {
                        linkDownArgs.setNewOfferReceived(newOfferReceived.getValue());
                    }
                }
            }
            else
            {
                linkDownArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
            }
        }
    }

    /**
     * Parses LinkInitArgs JSON, whose only field is the initiator flag.
     */
    public static LinkInitArgs deserializeLinkInitArgs(String linkInitArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(linkInitArgsJson, new EmptyFunction<LinkInitArgs>() {public LinkInitArgs invoke() {
            LinkInitArgs returnVal = null;
            try
            {
                returnVal = createLinkInitArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<LinkInitArgs>() {public void invoke(LinkInitArgs linkInitArgs, String name, String valueJson) {
            try
            {
                deserializeLinkInitArgsCallback(linkInitArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Reads only "initiator", and only when the boolean has a value; a JSON null leaves the
     * constructed default.
     */
    static void deserializeLinkInitArgsCallback(LinkInitArgs linkInitArgs, String name, String valueJson)
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "initiator"))
            {
                NullableBoolean initiator = fm.Serializer.deserializeBoolean(valueJson);
                if (initiator.getHasValue())
                {
                    linkInitArgs.setInitiator(initiator.getValue());
                }
            }
        }
    }

    /**
     * Parses LinkOfferAnswerArgs JSON through the shared factory and field-callback flow.
     */
    public static LinkOfferAnswerArgs deserializeLinkOfferAnswerArgs(String linkOfferAnswerArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(linkOfferAnswerArgsJson, new EmptyFunction<LinkOfferAnswerArgs>() {public LinkOfferAnswerArgs invoke() {
            LinkOfferAnswerArgs returnVal = null;
            try
            {
                returnVal = createLinkOfferAnswerArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<LinkOfferAnswerArgs>() {public void invoke(LinkOfferAnswerArgs linkOfferAnswerArgs, String name, String valueJson) {
            try
            {
                deserializeLinkOfferAnswerArgsCallback(linkOfferAnswerArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Reads the nested "offerAnswer" JSON only.
     */
    static void deserializeLinkOfferAnswerArgsCallback(LinkOfferAnswerArgs linkOfferAnswerArgs, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (Global.equals(s, "offerAnswer"))
            {
                linkOfferAnswerArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
            }
        }
    }

    /**
     * Parses LinkUpArgs JSON; the callback reads nothing, so the result carries constructor
     * defaults.
     */
    public static LinkUpArgs deserializeLinkUpArgs(String linkUpArgsJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(linkUpArgsJson, new EmptyFunction<LinkUpArgs>() {public LinkUpArgs invoke() {
            LinkUpArgs returnVal = null;
            try
            {
                returnVal = createLinkUpArgs();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<LinkUpArgs>() {public void invoke(LinkUpArgs linkUpArgs, String name, String valueJson) {
            try
            {
                deserializeLinkUpArgsCallback(linkUpArgs, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * No keys are read, matching serializeLinkUpArgsCallback, which writes none.
     */
    static void deserializeLinkUpArgsCallback(LinkUpArgs linkUpArgs, String name, String valueJson)
    {
    }

    /**
     * Parses an offer/answer object; nested occurrences inside argument objects go through
     * OfferAnswer.fromJson instead.
     */
    public static OfferAnswer deserializeOfferAnswer(String offerAnswerJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(offerAnswerJson, new EmptyFunction<OfferAnswer>() {public OfferAnswer invoke() {
            OfferAnswer returnVal = null;
            try
            {
                returnVal = createOfferAnswer();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<OfferAnswer>() {public void invoke(OfferAnswer offerAnswer, String name, String valueJson) {
            try
            {
                deserializeOfferAnswerCallback(offerAnswer, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Reads "sdpMessage" and "tieBreaker" as strings and "isOffer" as a boolean; any other key is
     * ignored.
     */
    static void deserializeOfferAnswerCallback(OfferAnswer offerAnswer, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            if (!Global.equals(s, "sdpMessage"))
            {
                if (Global.equals(s, "tieBreaker"))
                {
                    offerAnswer.setTieBreaker(fm.Serializer.deserializeString(valueJson));
                }
                else if (Global.equals(s, "isOffer"))
                {
                    // isOffer becomes true only when the value parses to a boolean and that
                    // boolean is true; a null value gives false. The text is decoded twice, once
                    // for each check.
                    offerAnswer.setIsOffer(fm.Serializer.deserializeBoolean(valueJson).hasValue() && fm.Serializer.deserializeBoolean(valueJson).getValue());
                }
            }
            else
            {
                offerAnswer.setSdpMessage(fm.Serializer.deserializeString(valueJson));
            }
        }
    }

    /**
     * Maps "rtp" and "sctp" to StreamProtocol values, the inverse of serializeProtocol; any other
     * name throws, which inside a stream leaves its protocol unchanged.
     */
    public static StreamProtocol deserializeProtocol(String protocolJson) throws Exception, Exception
    {
        StreamProtocol protocol;
        String protocolString = fm.Serializer.deserializeString(protocolJson);
        if (protocolString.equals("rtp"))
        {
            protocol = StreamProtocol.Rtp;
        }
        else if (protocolString.equals("sctp"))
        {
            protocol = StreamProtocol.Sctp;
        }
        else
        {
            throw new Exception("Unknown stream protocol.");
        }
        return protocol;
    }

    /**
     * Maps "basic" and "extended" to RtpMode values, the inverse of serializeRtpMode; other names
     * throw.
     */
    public static RtpMode deserializeRtpMode(String rtpModeJson) throws Exception, Exception
    {
        RtpMode rtpMode;
        String rtpModeString = fm.Serializer.deserializeString(rtpModeJson);
        if (rtpModeString.equals("basic"))
        {
            rtpMode = RtpMode.Basic;
        }
        else if (rtpModeString.equals("extended"))
        {
            rtpMode = RtpMode.Extended;
        }
        else
        {
            throw new Exception("Unknown RTP mode.");
        }
        return rtpMode;
    }

    /**
     * Parses one stream object; createStream supplies the instance and deserializeStreamCallback
     * fills its ten keys.
     */
    public static Stream deserializeStream(String streamJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(streamJson, new EmptyFunction<Stream>() {public Stream invoke() {
            Stream returnVal = null;
            try
            {
                returnVal = createStream();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<Stream>() {public void invoke(Stream stream, String name, String valueJson) {
            try
            {
                deserializeStreamCallback(stream, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Parses a JSON array of streams with deserializeObjectArrayFast, the reader that pairs with
     * the serializeObjectArrayFast writer used by serializeStreamArray.
     */
    public static Stream[] deserializeStreamArray(String streamsJson) throws Exception, Exception
    {
        ArrayList<Stream> array = fm.Serializer.deserializeObjectArrayFast(streamsJson, new EmptyFunction<Stream>() {public Stream invoke() {
            Stream returnVal = null;
            try
            {
                returnVal = createStream();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<Stream>() {public void invoke(Stream stream, String name, String valueJson) {
            try
            {
                deserializeStreamCallback(stream, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
        // A null parse result gives a null array; otherwise the list is copied into a Stream
        // array.
        return array == null ? null : array.toArray(new Stream[0]);
    }

    /**
     * Unlike the other field callbacks, this one calls s.equals with no null check, so a null name
     * raises a NullPointerException, which the wrapper's catch then drops.
     */
    static void deserializeStreamCallback(Stream stream, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s.equals("type"))
        {
            // Enum fields use this class's tables; an unknown name throws, the wrapper catches it,
            // and the stream keeps its previous value for that field, e.g. type stays Application.
            stream.setType(deserializeStreamType(valueJson));
        }
        else if (s.equals("protocol"))
        {
            stream.setProtocol(deserializeProtocol(valueJson));
        }
        else if (s.equals("rtpMode"))
        {
            stream.setRtpMode(deserializeRtpMode(valueJson));
        }
        else if (s.equals("offerDtls"))
        {
            // Booleans and integers in this callback are unwrapped with getValue() directly,
            // without the getHasValue() check the link argument callbacks make.
            stream.setOfferDtls(fm.Serializer.deserializeBoolean(valueJson).getValue());
        }
        else if (s.equals("multiplexRtpRtcp"))
        {
            stream.setMultiplexRtpRtcp(fm.Serializer.deserializeBoolean(valueJson).getValue());
        }
        else if (s.equals("encryptionModes"))
        {
            // Nested arrays arrive as raw JSON text: encryption modes go through the hand-written
            // bracket-and-comma reader, and formats go through deserializeStreamFormatArray.
            stream.setEncryptionModes(deserializeEncryptionModeArray(valueJson));
        }
        else if (s.equals("formats"))
        {
            stream.setFormats(deserializeStreamFormatArray(valueJson));
        }
        else if (s.equals("maxQueuedPackets"))
        {
            stream.setMaxQueuedPackets(fm.Serializer.deserializeInteger(valueJson).getValue());
        }
        else if (s.equals("encryptionRole"))
        {
            stream.setEncryptionRole(deserializeEncryptionRole(valueJson));
        }
        else if (s.equals("sendNackBufferLength"))
        {
            stream.setSendNackBufferLength(fm.Serializer.deserializeInteger(valueJson).getValue());
        }
    }

    /**
     * Parses a single stream format object through createStreamFormat and
     * deserializeStreamFormatCallback.
     */
    public static StreamFormat deserializeStreamFormat(String streamFormatJson) throws Exception, Exception
    {
        return fm.Serializer.deserializeObject(streamFormatJson, new EmptyFunction<StreamFormat>() {public StreamFormat invoke() {
            StreamFormat returnVal = null;
            try
            {
                returnVal = createStreamFormat();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<StreamFormat>() {public void invoke(StreamFormat streamFormat, String name, String valueJson) {
            try
            {
                deserializeStreamFormatCallback(streamFormat, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Parses a JSON array of formats with deserializeObjectArrayFast, matching
     * serializeStreamFormatArray; used by deserializeStreamCallback for the "formats" key.
     */
    public static StreamFormat[] deserializeStreamFormatArray(String streamFormatsJson) throws Exception, Exception
    {
        ArrayList<StreamFormat> array = fm.Serializer.deserializeObjectArrayFast(streamFormatsJson, new EmptyFunction<StreamFormat>() {public StreamFormat invoke() {
            StreamFormat returnVal = null;
            try
            {
                returnVal = createStreamFormat();
            }
            catch (Exception ex)
            {
            }
            return returnVal;
        }}, new DeserializeCallback<StreamFormat>() {public void invoke(StreamFormat streamFormat, String name, String valueJson) {
            try
            {
                deserializeStreamFormatCallback(streamFormat, name, valueJson);
            }
            catch (Exception ex)
            {
            }
        }});
        // A null list from the parser becomes a null array, which leaves the stream's formats
        // null.
        return array == null ? null : array.toArray(new StreamFormat[0]);
    }

    /**
     * Reads "payloadType" and "clockRate" as integers and "encodingName" and "encodingParameters"
     * as strings; a null name is skipped and other keys are ignored.
     */
    static void deserializeStreamFormatCallback(StreamFormat streamFormat, String name, String valueJson) throws Exception, Exception
    {
        String s = name;
        if (s != null)
        {
            // The negated test routes every key except "payloadType" into the inner chain; the
            // else branch sets the payload type.
            if (!Global.equals(s, "payloadType"))
            {
                if (Global.equals(s, "encodingName"))
                {
                    streamFormat.setEncodingName(fm.Serializer.deserializeString(valueJson));
                }
                else if (Global.equals(s, "clockRate"))
                {
                    streamFormat.setClockRate(fm.Serializer.deserializeInteger(valueJson).getValue());
                }
                else if (Global.equals(s, "encodingParameters"))
                {
                    streamFormat.setEncodingParameters(fm.Serializer.deserializeString(valueJson));
                }
            }
            else
            {
                streamFormat.setPayloadType(fm.Serializer.deserializeInteger(valueJson).getValue());
            }
        }
    }

    /**
     * Maps the five stream type names to StreamType values, the inverse of serializeStreamType;
     * unmatched text throws.
     */
    public static StreamType deserializeStreamType(String streamTypeJson) throws Exception, Exception
    {
        StreamType streamType;
        String streamTypeString = fm.Serializer.deserializeString(streamTypeJson);
        if (streamTypeString.equals("application"))
        {
            streamType = StreamType.Application;
        }
        else if (streamTypeString.equals("audio"))
        {
            streamType = StreamType.Audio;
        }
        else if (streamTypeString.equals("message"))
        {
            streamType = StreamType.Message;
        }
        else if (streamTypeString.equals("text"))
        {
            streamType = StreamType.Text;
        }
        else if (streamTypeString.equals("video"))
        {
            streamType = StreamType.Video;
        }
        else
        {
            throw new Exception("Unknown stream type.");
        }
        return streamType;
    }

    /**
     * Bracket-and-comma reader for stream types; returns null for null, "null", too-short or
     * unbracketed input, and throws if any piece is an unknown name.
     */
    public static StreamType[] deserializeStreamTypeArray(String streamTypesJson) throws Exception, Exception
    {
        StreamType[] streamTypes = null;
        if ((!fm.StringExtensions.isNullOrEmpty(streamTypesJson) && !Global.equals(streamTypesJson, "null")) && fm.StringExtensions.getLength(streamTypesJson) >= 2)
        {
            if (streamTypesJson.charAt(0) == '[' && streamTypesJson.charAt(fm.StringExtensions.getLength(streamTypesJson) - 1) == ']')
            {
                String[] streamTypesArray = fm.StringExtensions.split(fm.StringExtensions.substring(streamTypesJson, 1, fm.StringExtensions.getLength(streamTypesJson) - 2), new char[] { (char) ','
                    });

                streamTypes = new StreamType[ArrayExtensions.getLength(streamTypesArray)];
                for (int i = 0; i < ArrayExtensions.getLength(streamTypesArray); i++)
                {
                    streamTypes[i] = deserializeStreamType(streamTypesArray[i]);
                }
            }
        }
        return streamTypes;
    }

    /**
     * Writes AcceptArgs as JSON: fm.Serializer.serializeObject supplies a key-to-JSON-text map
     * that serializeAcceptArgsCallback fills; an exception from the callback is dropped, and
     * entries put before it stay in the map.
     */
    public static String serializeAcceptArgs(final AcceptArgs acceptArgs)
    {
        return fm.Serializer.serializeObject(acceptArgs, new SerializeCallback<AcceptArgs>() {public void invoke(AcceptArgs acceptArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeAcceptArgsCallback(acceptArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * The offer/answer is stored as the JSON text OfferAnswer.toJson returns; the key is left out
     * entirely when the offer/answer is null.
     */
    static void serializeAcceptArgsCallback(AcceptArgs acceptArgs, HashMap<String, String> jsonObject)
    {
        if (acceptArgs.getOfferAnswer() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(acceptArgs.getOfferAnswer()));
        }
    }

    /**
     * Writes AcceptCompleteArgs as JSON through the shared serializeObject flow.
     */
    public static String serializeAcceptCompleteArgs(final AcceptCompleteArgs acceptCompleteArgs)
    {
        return fm.Serializer.serializeObject(acceptCompleteArgs, new SerializeCallback<AcceptCompleteArgs>() {public void invoke(AcceptCompleteArgs acceptCompleteArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeAcceptCompleteArgsCallback(acceptCompleteArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes "offerAnswer" only when one is set, matching the single key the reader accepts.
     */
    static void serializeAcceptCompleteArgsCallback(AcceptCompleteArgs acceptCompleteArgs, HashMap<String, String> jsonObject)
    {
        if (acceptCompleteArgs.getOfferAnswer() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(acceptCompleteArgs.getOfferAnswer()));
        }
    }

    /**
     * Writes AcceptFailureArgs as JSON, including the failure message when present.
     */
    public static String serializeAcceptFailureArgs(final AcceptFailureArgs acceptFailureArgs)
    {
        return fm.Serializer.serializeObject(acceptFailureArgs, new SerializeCallback<AcceptFailureArgs>() {public void invoke(AcceptFailureArgs acceptFailureArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeAcceptFailureArgsCallback(acceptFailureArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Each key is written only when its value is non-null; for the exception only getMessage() is
     * kept, so a null message reaches serializeString as null.
     */
    static void serializeAcceptFailureArgsCallback(AcceptFailureArgs acceptFailureArgs, HashMap<String, String> jsonObject)
    {
        if (acceptFailureArgs.getOfferAnswer() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(acceptFailureArgs.getOfferAnswer()));
        }
        if (acceptFailureArgs.getException() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(acceptFailureArgs.getException().getMessage()));
        }
    }

    /**
     * Writes AcceptSuccessArgs as JSON through the shared serializeObject flow.
     */
    public static String serializeAcceptSuccessArgs(final AcceptSuccessArgs acceptSuccessArgs)
    {
        return fm.Serializer.serializeObject(acceptSuccessArgs, new SerializeCallback<AcceptSuccessArgs>() {public void invoke(AcceptSuccessArgs acceptSuccessArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeAcceptSuccessArgsCallback(acceptSuccessArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes "offerAnswer" only when set; the reader treats a missing key as leaving the field at
     * its constructed value.
     */
    static void serializeAcceptSuccessArgsCallback(AcceptSuccessArgs acceptSuccessArgs, HashMap<String, String> jsonObject)
    {
        if (acceptSuccessArgs.getOfferAnswer() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(acceptSuccessArgs.getOfferAnswer()));
        }
    }

    /**
     * Writes one candidate as a JSON object via serializeCandidateCallback.
     */
    public static String serializeCandidate(final Candidate candidate)
    {
        return fm.Serializer.serializeObject(candidate, new SerializeCallback<Candidate>() {public void invoke(Candidate candidate, HashMap<String, String> jsonObject) {
            try
            {
                serializeCandidateCallback(candidate, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes a candidate array with serializeObjectArray, the counterpart of the
     * deserializeObjectArray call in deserializeCandidateArray.
     */
    public static String serializeCandidateArray(final Candidate[] candidates)
    {
        return fm.Serializer.serializeObjectArray(candidates, new SerializeCallback<Candidate>() {public void invoke(Candidate candidate, HashMap<String, String> jsonObject) {
            try
            {
                serializeCandidateCallback(candidate, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes the attribute only when non-null, first adding the "a=" prefix if it lacks one, so
     * the JSON always holds the prefixed SDP form that deserializeCandidateCallback also produces.
     */
    static void serializeCandidateCallback(Candidate candidate, HashMap<String, String> jsonObject)
    {
        String sdpAttribute = candidate.getSdpCandidateAttribute();
        if (sdpAttribute != null)
        {
            if (!sdpAttribute.startsWith("a="))
            {
                sdpAttribute = fm.StringExtensions.concat("a=", sdpAttribute);
            }

            HashMapExtensions.getItem(jsonObject).put("sdpCandidateAttribute", fm.Serializer.serializeString(sdpAttribute));
        }
        // sdpMediaIndex is written in every case, even when the attribute is absent; the getter's
        // result goes to serializeInteger unchanged.
        HashMapExtensions.getItem(jsonObject).put("sdpMediaIndex", fm.Serializer.serializeInteger(candidate.getSdpMediaIndex()));
    }

    /**
     * Inverse of deserializeCandidateMode; any value other than Early or Late, including null,
     * leaves the string null, and that null is what serializeString receives.
     */
    public static String serializeCandidateMode(CandidateMode candidateMode)
    {
        String candidateModeString = null;
        CandidateMode value = candidateMode;
        if (value == CandidateMode.Early)
        {
            candidateModeString = "early";
        }
        else if (value == CandidateMode.Late)
        {
            candidateModeString = "late";
        }
        return fm.Serializer.serializeString(candidateModeString);
    }

    /**
     * Builds the JSON array text by hand: each element's serialized string is joined with commas
     * and wrapped in brackets, so [Early, Late] gives "[" plus the two encoded names separated by
     * "," plus "]", the shape deserializeCandidateModeArray splits apart.
     */
    public static String serializeCandidateModeArray(CandidateMode[] candidateModes)
    {
        String[] candidateModesStrings = new String[ArrayExtensions.getLength(candidateModes)];
        for (int i = 0; i < ArrayExtensions.getLength(candidateModes); i++)
        {
            candidateModesStrings[i] = serializeCandidateMode(candidateModes[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", candidateModesStrings), "]");
    }

    /**
     * Inverse of deserializeCandidateType; values without a table entry, including null, are
     * written from a null string.
     */
    public static String serializeCandidateType(CandidateType candidateType)
    {
        String candidateTypeString = null;
        CandidateType value = candidateType;
        if (value == CandidateType.Private)
        {
            candidateTypeString = "private";
        }
        else if (value == CandidateType.Public)
        {
            candidateTypeString = "public";
        }
        else if (value == CandidateType.Relay)
        {
            candidateTypeString = "relay";
        }
        return fm.Serializer.serializeString(candidateTypeString);
    }

    /**
     * Same bracketed, comma-joined layout as serializeCandidateModeArray, with one encoded name
     * per element.
     */
    public static String serializeCandidateTypeArray(CandidateType[] candidateTypes)
    {
        String[] candidateTypesStrings = new String[ArrayExtensions.getLength(candidateTypes)];
        for (int i = 0; i < ArrayExtensions.getLength(candidateTypes); i++)
        {
            candidateTypesStrings[i] = serializeCandidateType(candidateTypes[i]);
        }

        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", candidateTypesStrings), "]");
    }

    /**
     * Writes CloseArgs as JSON through the shared serializeObject flow.
     */
    public static String serializeCloseArgs(final CloseArgs closeArgs)
    {
        return fm.Serializer.serializeObject(closeArgs, new SerializeCallback<CloseArgs>() {public void invoke(CloseArgs closeArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeCloseArgsCallback(closeArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * "reason" is omitted when null, so the reader then leaves the reason as CloseArgs was
     * constructed.
     */
    static void serializeCloseArgsCallback(CloseArgs closeArgs, HashMap<String, String> jsonObject)
    {
        if (closeArgs.getReason() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("reason", fm.Serializer.serializeString(closeArgs.getReason()));
        }
    }

    /**
     * Writes CloseCompleteArgs as JSON, including reason and failure message when present.
     */
    public static String serializeCloseCompleteArgs(final CloseCompleteArgs closeCompleteArgs)
    {
        return fm.Serializer.serializeObject(closeCompleteArgs, new SerializeCallback<CloseCompleteArgs>() {public void invoke(CloseCompleteArgs closeCompleteArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeCloseCompleteArgsCallback(closeCompleteArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Each key is written only for a non-null value; the exception is reduced to its message,
     * which the reader wraps in a new Exception.
     */
    static void serializeCloseCompleteArgsCallback(CloseCompleteArgs closeCompleteArgs, HashMap<String, String> jsonObject)
    {
        if (closeCompleteArgs.getReason() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("reason", fm.Serializer.serializeString(closeCompleteArgs.getReason()));
        }
        if (closeCompleteArgs.getException() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(closeCompleteArgs.getException().getMessage()));
        }
    }

    /**
     * Writes CreateArgs as JSON; the callback adds no keys, so the output is whatever
     * serializeObject produces for an empty map.
     */
    public static String serializeCreateArgs(final CreateArgs createArgs)
    {
        return fm.Serializer.serializeObject(createArgs, new SerializeCallback<CreateArgs>() {public void invoke(CreateArgs createArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeCreateArgsCallback(createArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Intentionally writes nothing, mirroring deserializeCreateArgsCallback.
     */
    static void serializeCreateArgsCallback(CreateArgs createArgs, HashMap<String, String> jsonObject)
    {
    }

    /**
     * Writes CreateCompleteArgs as JSON; no keys are added by its callback.
     */
    public static String serializeCreateCompleteArgs(final CreateCompleteArgs createCompleteArgs)
    {
        return fm.Serializer.serializeObject(createCompleteArgs, new SerializeCallback<CreateCompleteArgs>() {public void invoke(CreateCompleteArgs createCompleteArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeCreateCompleteArgsCallback(createCompleteArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes nothing, mirroring deserializeCreateCompleteArgsCallback.
     */
    static void serializeCreateCompleteArgsCallback(CreateCompleteArgs createCompleteArgs, HashMap<String, String> jsonObject)
    {
    }

    /**
     * Writes CreateFailureArgs as JSON, with the failure message when present.
     */
    public static String serializeCreateFailureArgs(final CreateFailureArgs createFailureArgs)
    {
        return fm.Serializer.serializeObject(createFailureArgs, new SerializeCallback<CreateFailureArgs>() {public void invoke(CreateFailureArgs createFailureArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeCreateFailureArgsCallback(createFailureArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Only the exception message is written, under "exceptionMessage"; the key is absent when
     * there is no exception.
     */
    static void serializeCreateFailureArgsCallback(CreateFailureArgs createFailureArgs, HashMap<String, String> jsonObject)
    {
        if (createFailureArgs.getException() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(createFailureArgs.getException().getMessage()));
        }
    }

    /**
     * Writes CreateSuccessArgs as JSON through the shared serializeObject flow.
     */
    public static String serializeCreateSuccessArgs(final CreateSuccessArgs createSuccessArgs)
    {
        return fm.Serializer.serializeObject(createSuccessArgs, new SerializeCallback<CreateSuccessArgs>() {public void invoke(CreateSuccessArgs createSuccessArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeCreateSuccessArgsCallback(createSuccessArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * "offerAnswer" holds OfferAnswer.toJson text and is omitted when null.
     */
    static void serializeCreateSuccessArgsCallback(CreateSuccessArgs createSuccessArgs, HashMap<String, String> jsonObject)
    {
        if (createSuccessArgs.getOfferAnswer() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(createSuccessArgs.getOfferAnswer()));
        }
    }

    /**
     * Inverse of deserializeEncryptionMode: Default is written as "aes128Strong" and Null as the
     * text "null"; any value without an entry is written from a null string.
     */
    public static String serializeEncryptionMode(EncryptionMode encryptionMode)
    {
        String encryptionModeString = null;
        EncryptionMode value = encryptionMode;
        if (value == EncryptionMode.Null)
        {
            encryptionModeString = "null";
        }
        else if (value == EncryptionMode.Default)
        {
            encryptionModeString = "aes128Strong";
        }
        else if (value == EncryptionMode.Aes128Weak)
        {
            encryptionModeString = "aes128Weak";
        }
        else if (value == EncryptionMode.NullStrong)
        {
            encryptionModeString = "nullStrong";
        }
        else if (value == EncryptionMode.NullWeak)
        {
            encryptionModeString = "nullWeak";
        }
        return fm.Serializer.serializeString(encryptionModeString);
    }

    /**
     * Joins the encoded modes with commas inside brackets, the form deserializeEncryptionModeArray
     * splits; serializeStreamCallback uses it for "encryptionModes".
     */
    public static String serializeEncryptionModeArray(EncryptionMode[] encryptionModes)
    {
        String[] encryptionModesStrings = new String[ArrayExtensions.getLength(encryptionModes)];
        for (int i = 0; i < ArrayExtensions.getLength(encryptionModes); i++)
        {
            encryptionModesStrings[i] = serializeEncryptionMode(encryptionModes[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", encryptionModesStrings), "]");
    }

    /**
     * Default is written as "actpass", the name deserializeEncryptionRole maps back to Default; a
     * value without an entry is written from a null string.
     */
    public static String serializeEncryptionRole(EncryptionRole encryptionRole)
    {
        String encryptionRoleString = null;
        EncryptionRole value = encryptionRole;
        if (value == EncryptionRole.Active)
        {
            encryptionRoleString = "active";
        }
        else if (value == EncryptionRole.Passive)
        {
            encryptionRoleString = "passive";
        }
        else if (value == EncryptionRole.Default)
        {
            encryptionRoleString = "actpass";
        }
        return fm.Serializer.serializeString(encryptionRoleString);
    }

    /**
     * Bracketed, comma-joined list of encoded roles, the shape deserializeEncryptionRoleArray
     * reads.
     */
    public static String serializeEncryptionRoleArray(EncryptionRole[] encryptionRoles)
    {
        String[] encryptionRolesStrings = new String[ArrayExtensions.getLength(encryptionRoles)];
        for (int i = 0; i < ArrayExtensions.getLength(encryptionRoles); i++)
        {
            encryptionRolesStrings[i] = serializeEncryptionRole(encryptionRoles[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", encryptionRolesStrings), "]");
    }

    /**
     * Writes LinkCandidateArgs as JSON through the shared serializeObject flow.
     */
    public static String serializeLinkCandidateArgs(final LinkCandidateArgs linkCandidateArgs)
    {
        return fm.Serializer.serializeObject(linkCandidateArgs, new SerializeCallback<LinkCandidateArgs>() {public void invoke(LinkCandidateArgs linkCandidateArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeLinkCandidateArgsCallback(linkCandidateArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * The candidate is embedded as Candidate.toJson text and omitted when null.
     */
    static void serializeLinkCandidateArgsCallback(LinkCandidateArgs linkCandidateArgs, HashMap<String, String> jsonObject)
    {
        if (linkCandidateArgs.getCandidate() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("candidate", Candidate.toJson(linkCandidateArgs.getCandidate()));
        }
    }

    /**
     * Writes LinkDownArgs as JSON: an optional failure message plus five flags.
     */
    public static String serializeLinkDownArgs(final LinkDownArgs linkDownArgs)
    {
        return fm.Serializer.serializeObject(linkDownArgs, new SerializeCallback<LinkDownArgs>() {public void invoke(LinkDownArgs linkDownArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeLinkDownArgsCallback(linkDownArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * The message key appears only when an exception is set; its type and stack are not written.
     */
    static void serializeLinkDownArgsCallback(LinkDownArgs linkDownArgs, HashMap<String, String> jsonObject)
    {
        if (linkDownArgs.getException() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(linkDownArgs.getException().getMessage()));
        }
        // The five flags are written unconditionally, each wrapped in a NullableBoolean for
        // serializeBoolean; deserializeLinkDownArgsCallback reads them back only when they carry a
        // value.
        HashMapExtensions.getItem(jsonObject).put("timedOut", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getTimedOut())));
        HashMapExtensions.getItem(jsonObject).put("isSwitchingRoles", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getIsSwitchingRoles())));
        HashMapExtensions.getItem(jsonObject).put("deadStreamDetected", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getDeadStreamDetected())));
        HashMapExtensions.getItem(jsonObject).put("relayFailureDetected", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getRelayFailureDetected())));
        HashMapExtensions.getItem(jsonObject).put("newOfferReceived", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getNewOfferReceived())));
    }

    /**
     * Writes LinkInitArgs as JSON through the shared serializeObject flow.
     */
    public static String serializeLinkInitArgs(final LinkInitArgs linkInitArgs)
    {
        return fm.Serializer.serializeObject(linkInitArgs, new SerializeCallback<LinkInitArgs>() {public void invoke(LinkInitArgs linkInitArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeLinkInitArgsCallback(linkInitArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    static void serializeLinkInitArgsCallback(LinkInitArgs linkInitArgs, HashMap<String, String> jsonObject)
    {
        // "initiator" is always written, wrapped in a NullableBoolean, so the reader sees a value
        // and sets it.
        HashMapExtensions.getItem(jsonObject).put("initiator", fm.Serializer.serializeBoolean(new NullableBoolean(linkInitArgs.getInitiator())));
    }

    /**
     * Writes LinkOfferAnswerArgs as JSON through the shared serializeObject flow.
     */
    public static String serializeLinkOfferAnswerArgs(final LinkOfferAnswerArgs linkOfferAnswerArgs)
    {
        return fm.Serializer.serializeObject(linkOfferAnswerArgs, new SerializeCallback<LinkOfferAnswerArgs>() {public void invoke(LinkOfferAnswerArgs linkOfferAnswerArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeLinkOfferAnswerArgsCallback(linkOfferAnswerArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * The offer/answer is embedded as OfferAnswer.toJson text and omitted when null.
     */
    static void serializeLinkOfferAnswerArgsCallback(LinkOfferAnswerArgs linkOfferAnswerArgs, HashMap<String, String> jsonObject)
    {
        if (linkOfferAnswerArgs.getOfferAnswer() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(linkOfferAnswerArgs.getOfferAnswer()));
        }
    }

    /**
     * Writes LinkUpArgs as JSON; its callback adds no keys.
     */
    public static String serializeLinkUpArgs(final LinkUpArgs linkUpArgs)
    {
        return fm.Serializer.serializeObject(linkUpArgs, new SerializeCallback<LinkUpArgs>() {public void invoke(LinkUpArgs linkUpArgs, HashMap<String, String> jsonObject) {
            try
            {
                serializeLinkUpArgsCallback(linkUpArgs, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes nothing, mirroring deserializeLinkUpArgsCallback.
     */
    static void serializeLinkUpArgsCallback(LinkUpArgs linkUpArgs, HashMap<String, String> jsonObject)
    {
    }

    /**
     * Writes an offer/answer object; argument objects embed the same data through
     * OfferAnswer.toJson.
     */
    public static String serializeOfferAnswer(final OfferAnswer offerAnswer)
    {
        return fm.Serializer.serializeObject(offerAnswer, new SerializeCallback<OfferAnswer>() {public void invoke(OfferAnswer offerAnswer, HashMap<String, String> jsonObject) {
            try
            {
                serializeOfferAnswerCallback(offerAnswer, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * The two strings are written only when non-null, so a missing "sdpMessage" or "tieBreaker"
     * leaves the reader's instance at its defaults.
     */
    static void serializeOfferAnswerCallback(OfferAnswer offerAnswer, HashMap<String, String> jsonObject)
    {
        if (offerAnswer.getSdpMessage() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("sdpMessage", fm.Serializer.serializeString(offerAnswer.getSdpMessage()));
        }
        if (offerAnswer.getTieBreaker() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("tieBreaker", fm.Serializer.serializeString(offerAnswer.getTieBreaker()));
        }
        // "isOffer" is always written as a boolean with a value, which the reader turns back into
        // the same true or false.
        HashMapExtensions.getItem(jsonObject).put("isOffer", fm.Serializer.serializeBoolean(new NullableBoolean(offerAnswer.getIsOffer())));
    }

    /**
     * Inverse of deserializeProtocol; a value other than Rtp or Sctp is written from a null
     * string.
     */
    public static String serializeProtocol(StreamProtocol protocol)
    {
        String protocolString = null;
        StreamProtocol value = protocol;
        if (value == StreamProtocol.Rtp)
        {
            protocolString = "rtp";
        }
        else if (value == StreamProtocol.Sctp)
        {
            protocolString = "sctp";
        }
        return fm.Serializer.serializeString(protocolString);
    }

    /**
     * Public constructor with nothing to set up, since every member is static.
     */
    public Serializer()
    {
    }

    /**
     * Inverse of deserializeRtpMode; any other value is written from a null string.
     */
    public static String serializeRtpMode(RtpMode rtpMode)
    {
        String rtpModeString = null;
        RtpMode value = rtpMode;
        if (value == RtpMode.Basic)
        {
            rtpModeString = "basic";
        }
        else if (value == RtpMode.Extended)
        {
            rtpModeString = "extended";
        }
        return fm.Serializer.serializeString(rtpModeString);
    }

    /**
     * Writes one stream as a JSON object via serializeStreamCallback.
     */
    public static String serializeStream(final Stream stream)
    {
        return fm.Serializer.serializeObject(stream, new SerializeCallback<Stream>() {public void invoke(Stream stream, HashMap<String, String> jsonObject) {
            try
            {
                serializeStreamCallback(stream, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes a stream array with serializeObjectArrayFast, matching the deserializeObjectArrayFast
     * reader in deserializeStreamArray.
     */
    public static String serializeStreamArray(final Stream[] streams)
    {
        return fm.Serializer.serializeObjectArrayFast(streams, new SerializeCallback<Stream>() {public void invoke(Stream stream, HashMap<String, String> jsonObject) {
            try
            {
                serializeStreamCallback(stream, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes the same ten keys deserializeStreamCallback reads; all are written every time except
     * "encryptionModes" and "formats", which are omitted when null.
     */
    static void serializeStreamCallback(Stream stream, HashMap<String, String> jsonObject)
    {
        // Enum fields go through this class's tables; an enum value without a table entry is
        // written from a null string, which the reader would reject with an exception.
        HashMapExtensions.getItem(jsonObject).put("type", serializeStreamType(stream.getType()));
        HashMapExtensions.getItem(jsonObject).put("protocol", serializeProtocol(stream.getProtocol()));
        HashMapExtensions.getItem(jsonObject).put("rtpMode", serializeRtpMode(stream.getRtpMode()));
        // Booleans and integers are wrapped in NullableBoolean and NullableInteger so they always
        // carry a value, matching the reader's direct getValue() calls.
        HashMapExtensions.getItem(jsonObject).put("offerDtls", fm.Serializer.serializeBoolean(new NullableBoolean(stream.getOfferDtls())));
        HashMapExtensions.getItem(jsonObject).put("multiplexRtpRtcp", fm.Serializer.serializeBoolean(new NullableBoolean(stream.getMultiplexRtpRtcp())));
        if (stream.getEncryptionModes() != null)
        {
            // Nested arrays are written as JSON text: modes by the hand-joined bracket form,
            // formats by serializeStreamFormatArray.
            HashMapExtensions.getItem(jsonObject).put("encryptionModes", serializeEncryptionModeArray(stream.getEncryptionModes()));
        }
        if (stream.getFormats() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("formats", serializeStreamFormatArray(stream.getFormats()));
        }
        HashMapExtensions.getItem(jsonObject).put("maxQueuedPackets", fm.Serializer.serializeInteger(new NullableInteger(stream.getMaxQueuedPackets())));
        HashMapExtensions.getItem(jsonObject).put("encryptionRole", serializeEncryptionRole(stream.getEncryptionRole()));
        HashMapExtensions.getItem(jsonObject).put("sendNackBufferLength", fm.Serializer.serializeInteger(new NullableInteger(stream.getSendNackBufferLength())));
    }

    /**
     * Writes one stream format as a JSON object via serializeStreamFormatCallback.
     */
    public static String serializeStreamFormat(final StreamFormat streamFormat)
    {
        return fm.Serializer.serializeObject(streamFormat, new SerializeCallback<StreamFormat>() {public void invoke(StreamFormat streamFormat, HashMap<String, String> jsonObject) {
            try
            {
                serializeStreamFormatCallback(streamFormat, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * Writes a format array with serializeObjectArrayFast, the counterpart of
     * deserializeStreamFormatArray.
     */
    public static String serializeStreamFormatArray(final StreamFormat[] streamFormats)
    {
        return fm.Serializer.serializeObjectArrayFast(streamFormats, new SerializeCallback<StreamFormat>() {public void invoke(StreamFormat streamFormat, HashMap<String, String> jsonObject) {
            try
            {
                serializeStreamFormatCallback(streamFormat, jsonObject);
            }
            catch (Exception ex)
            {
            }
        }});
    }

    /**
     * "payloadType" and "clockRate" are always written with a value, while "encodingName" and
     * "encodingParameters" are omitted when null, leaving the reader's instance at its defaults
     * for those two.
     */
    static void serializeStreamFormatCallback(StreamFormat streamFormat, HashMap<String, String> jsonObject)
    {
        HashMapExtensions.getItem(jsonObject).put("payloadType", fm.Serializer.serializeInteger(new NullableInteger(streamFormat.getPayloadType())));
        if (streamFormat.getEncodingName() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("encodingName", fm.Serializer.serializeString(streamFormat.getEncodingName()));
        }
        HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(streamFormat.getClockRate())));
        if (streamFormat.getEncodingParameters() != null)
        {
            HashMapExtensions.getItem(jsonObject).put("encodingParameters", fm.Serializer.serializeString(streamFormat.getEncodingParameters()));
        }
    }

    /**
     * Inverse of deserializeStreamType; a value without a table entry, including null, is written
     * from a null string.
     */
    public static String serializeStreamType(StreamType streamType)
    {
        String streamTypeString = null;
        StreamType value = streamType;
        if (value == StreamType.Audio)
        {
            streamTypeString = "audio";
        }
        else if (value == StreamType.Video)
        {
            streamTypeString = "video";
        }
        else if (value == StreamType.Text)
        {
            streamTypeString = "text";
        }
        else if (value == StreamType.Application)
        {
            streamTypeString = "application";
        }
        else if (value == StreamType.Message)
        {
            streamTypeString = "message";
        }
        return fm.Serializer.serializeString(streamTypeString);
    }

    /**
     * Joins the encoded stream types with commas inside brackets, the form
     * deserializeStreamTypeArray splits apart.
     */
    public static String serializeStreamTypeArray(StreamType[] streamTypes)
    {
        String[] streamTypesStrings = new String[ArrayExtensions.getLength(streamTypes)];
        for (int i = 0; i < ArrayExtensions.getLength(streamTypes); i++)
        {
            streamTypesStrings[i] = serializeStreamType(streamTypes[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", streamTypesStrings), "]");
    }
}

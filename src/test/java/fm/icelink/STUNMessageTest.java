/*
 * Checks how STUN messages are encoded and parsed through STUNMessage.parseBytes. Messages built
 * with setters are turned into bytes by getBytes, parsed back, and compared attribute by
 * attribute. MESSAGE-INTEGRITY is checked against short-term and long-term keys. Known sample
 * vectors must parse, and a flipped byte shows how FINGERPRINT and integrity each catch damage.
 * Error responses are mapped to STUNException subclasses by their code. For input it refuses,
 * parseBytes is expected to return null rather than throw.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fm.BitAssistant;

import org.junit.Test;

public class STUNMessageTest
{
    // RFC 5769 2.1: sample request, short-term password "VOgYmcXo6WrTqBz/QlBxDz"
    private static final String SAMPLE_REQUEST =
        "000100582112a442b7e7a701bc34d686fa87dfae802200105354554e207465737420636c69656e74"
        + "002400046e0001ff80290008932ff9b151263b36000600096576746a3a68367659202020"
        + "000800149aeaa70cbfd8cb56781ef2b5b2d3f249c1b571a280280004e57a3bcf";

    // RFC 5769 2.2: sample IPv4 response to it, XOR-MAPPED-ADDRESS 192.0.2.1:32853
    private static final String SAMPLE_RESPONSE =
        "0101003c2112a442b7e7a701bc34d686fa87dfae8022000b7465737420766563746f7220"
        + "002000080001a147e112a643000800142b91f599fd9e90c38c7489f92af9ba53f06be7d7"
        + "80280004c07d4c96";

    @Test
    public void bindingRequestAndResponseRoundTripWithIntegrityAndFingerprint() throws Exception
    {
        // a connectivity check as ICECandidatePair builds it, short-term key
        STUNBindingRequest request = new STUNBindingRequest();
        // The attributes mirror an ICE connectivity check, so the parsed copy can be compared
        // field by field.
        request.setUsername(new STUNUsernameAttribute("remote:local"));
        request.setIceControlling(new STUNIceControllingAttribute(0x0102030405060708L));
        request.setUseCandidate(new STUNUseCandidateAttribute());
        request.setPriority(new STUNPriorityAttribute(1845501695L));
        // The short-term key is derived from the password alone, so the parsing side can rebuild
        // the same key from the same string and validate with it.
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey("secret")));
        request.setFingerprint(new STUNFingerprintAttribute());
        // These bytes are parsed next and later altered in place to test damage detection.
        byte[] requestBytes = request.getBytes();

        // parseBytes picks the concrete subclass from the message type, so a binding request comes
        // back as STUNBindingRequest.
        STUNMessage parsed = STUNMessage.parseBytes(requestBytes);
        assertTrue(parsed instanceof STUNBindingRequest);
        assertEquals(STUNMessageType.Request, parsed.getMessageType());
        // The transaction id must survive parsing, because the response below reuses it.
        assertArrayEquals(request.getTransactionId(), parsed.getTransactionId());
        assertEquals("remote:local", parsed.getUsername().getValue());
        assertEquals(1845501695L, parsed.getPriority().getPriority());
        assertNotNull(parsed.getUseCandidate());
        assertTrue(parsed.getMessageIntegrity().isValid(STUN.createShortTermKey("secret")));
        // A key from a different password must fail, which shows that isValid really compares the
        // HMAC and does not only test for the attribute.
        assertFalse(parsed.getMessageIntegrity().isValid(STUN.createShortTermKey("other")));

        // the success response as ICEMediaStream builds it, here with a long-term key
        byte[] longTermKey = STUN.createLongTermKey("user", "realm", "pass");
        // The long-term key is the MD5 hash of "user:realm:pass", the three inputs joined with
        // colons.
        assertArrayEquals(Crypto.getMd5Hash("user:realm:pass"), longTermKey);
        // The response takes the request's transaction id; with true it is a success response, as
        // the type assertion below confirms.
        STUNBindingResponse response = new STUNBindingResponse(parsed.getTransactionId(), true);
        // The address attribute is built with the same transaction id the message carries, so the
        // decoded address and port come back unchanged.
        response.setXorMappedAddress(new STUNXorMappedAddressAttribute("192.0.2.1", 32853, parsed.getTransactionId()));
        response.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKey));
        response.setFingerprint(new STUNFingerprintAttribute());
        byte[] responseBytes = response.getBytes();
        STUNMessage parsedResponse = STUNMessage.parseBytes(responseBytes);
        assertTrue(parsedResponse instanceof STUNBindingResponse);
        assertEquals(STUNMessageType.SuccessResponse, parsedResponse.getMessageType());
        assertEquals("192.0.2.1", parsedResponse.getXorMappedAddress().getIPAddress());
        assertEquals(32853, parsedResponse.getXorMappedAddress().getPort());
        assertTrue(parsedResponse.getMessageIntegrity().isValid(longTermKey));

        // a changed byte: with FINGERPRINT the message is refused, without it the integrity fails
        requestBytes[30] ^= 1;
        assertNull(STUNMessage.parseBytes(requestBytes));
        // With FINGERPRINT removed, the damaged response still parses, and only the HMAC in
        // MESSAGE-INTEGRITY can reveal the change.
        response.setFingerprint(null);
        responseBytes = response.getBytes();
        // Byte 27 is also past the 20-byte header, so it is covered by the integrity hash.
        responseBytes[27] ^= 1;
        STUNMessage changed = STUNMessage.parseBytes(responseBytes);
        assertNotNull(changed);
        assertFalse(changed.getMessageIntegrity().isValid(longTermKey));

        // not STUN at all (an RTP-like datagram), or cut short
        assertNull(STUNMessage.parseBytes(new byte[] { (byte)0x80, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
        // Thirty bytes is fewer than the length this message's header declares, so a truncated
        // message parses to null instead of a partial message.
        assertNull(STUNMessage.parseBytes(BitAssistant.subArray(response.getBytes(), 0, 30)));
    }

    @Test
    public void knownVectorsOfRfc5769Parse() throws Exception
    {
        // Both sample vectors are signed with this one short-term key.
        byte[] key = STUN.createShortTermKey("VOgYmcXo6WrTqBz/QlBxDz");
        STUNMessage request = STUNMessage.parseBytes(BitAssistant.getHexBytes(SAMPLE_REQUEST));
        assertTrue(request instanceof STUNBindingRequest);
        assertEquals("evtj:h6vY", request.getUsername().getValue());
        assertEquals(0x6e0001ffL, request.getPriority().getPriority());
        // The sample request carries ICE-CONTROLLED, so this attribute is present even though the
        // test never set it.
        assertNotNull(request.getIceControlled());
        assertTrue(request.getMessageIntegrity().isValid(key));

        STUNMessage response = STUNMessage.parseBytes(BitAssistant.getHexBytes(SAMPLE_RESPONSE));
        assertTrue(response instanceof STUNBindingResponse);
        assertEquals("192.0.2.1", response.getXorMappedAddress().getIPAddress());
        assertEquals(32853, response.getXorMappedAddress().getPort());
        // The sample response is signed with the same short-term key as the request.
        assertTrue(response.getMessageIntegrity().isValid(key));

        // our encoding of the same address gives the same value bytes
        assertArrayEquals(BitAssistant.getHexBytes("002000080001a147e112a643"),
            new STUNXorMappedAddressAttribute("192.0.2.1", 32853, response.getTransactionId()).getBytes());
    }

    @Test
    public void errorResponsesBecomeTheMatchingExceptions() throws Exception
    {
        // A fresh request supplies the class and transaction id from which the error reply is
        // derived.
        STUNBindingRequest request = new STUNBindingRequest();
        // as Server.createExceptionResponse builds them
        STUNMessage error = STUNMessage.createSiblingMessage(request.getClass(), STUNMessageType.ErrorResponse, request.getTransactionId());
        assertTrue(error instanceof STUNBindingResponse);
        // getCode looks up the code registered for the exception class, here 401, which the parsed
        // reply must carry back.
        error.setErrorCode(new STUNErrorCodeAttribute(STUNException.getCode(STUNUnauthorizedException.class), "Unauthorized"));
        error.setNonce(new STUNNonceAttribute("n0nce"));
        error.setRealm(new STUNRealmAttribute("example.org"));

        STUNMessage received = STUNMessage.parseBytes(error.getBytes());
        assertEquals(STUNMessageType.ErrorResponse, received.getMessageType());
        assertEquals(401, received.getErrorCode().getCode());
        // createException chooses the subclass by code and fills it from the message, which is how
        // NONCE and REALM reach the exception.
        STUNException ex = STUNException.createException(received.getErrorCode().getCode(), received);
        assertTrue(ex instanceof STUNUnauthorizedException);
        assertEquals("n0nce", ((STUNUnauthorizedException)ex).getNonce().getValue());
        assertEquals("example.org", ((STUNUnauthorizedException)ex).getRealm().getValue());

        // a code that requires an attribute the response lacks, and an unregistered code
        assertTrue(STUNException.createException(438, new STUNBindingResponse(request.getTransactionId(), false)) instanceof STUNInvalidErrorCodeException);
        // The class for a code need not match its name: 300 yields
        // STUNInvalidMessageIntegrityException.
        assertTrue(STUNException.createException(300, received) instanceof STUNInvalidMessageIntegrityException);
        // A code with no registered class gives null, so callers must handle a missing exception.
        assertNull(STUNException.createException(499, received));
        // an unregistered subclass reports its registered base's code
        assertEquals(400, STUNException.getCode(new STUNBadRequestException() { }.getClass()));
        // The mapping also runs back from response class to request class.
        assertSame(STUNBindingRequest.class, STUNMessage.createSiblingMessage(STUNBindingResponse.class, STUNMessageType.Request, request.getTransactionId()).getClass());
    }
}

/*
 * Pins down the SDK's small helpers, each test standing alone: ArgumentValidator's checks,
 * SecureString's encodings and wiping, ByteUtils' hex and URL helpers, and ParameterReader's typed
 * reads of the app configuration. Failures are checked in two ways. One catches
 * OfflineStateException and reads its status and error code. The other uses sdkError, whose result
 * the assertions compare with an ErrorCode's code.
 */
package app.activation;

import static com.selrira.midapp.ast.sdk.SdkSession.sdkError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.selrira.SelriraPlugin.SDKListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.configuration.ParameterReader;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the SDK flows rest on: argument checks, the encoding of secrets, byte helpers and the
 * reading of the app's configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void argumentValidatorRejectsMissingArgumentsAsInvalidParameter() throws Exception {
        // Valid values pass without a result or an exception. The null device type below shows
        // that a failure carries both a broad AstStatus and a finer ErrorCode.
        ArgumentValidator.check(AstDeviceType.VIRTUALDEVICE);
        ArgumentValidator.check(new SecureString("1234".toCharArray()));
        OfflineStateException e = assertThrows(OfflineStateException.class, () -> ArgumentValidator.check((AstDeviceType) null));
        assertEquals(AstStatus.INVALID_PARAMETER, e.getStatus());
        assertEquals(ErrorCode.PARAM_DEVICE_TYPE_IS_NULL, e.getErrorCode());
        // An empty array and a null array both count as an empty secret and give the same code.
        for (SecureString empty : new SecureString[]{new SecureString(new char[0]), new SecureString(null)}) {
            assertEquals(ErrorCode.PARAM_SECURE_STRING_IS_EMPTY,
                    assertThrows(OfflineStateException.class, () -> ArgumentValidator.check(empty)).getErrorCode());
        }
        // The empty plain string has its own code, distinct from the secret's.
        assertEquals(ErrorCode.PARAM_STRING_IS_EMPTY, assertThrows(OfflineStateException.class, () -> ArgumentValidator.check("")).getErrorCode());
        // checkString returns the string's bytes with a zero appended, so "KS" gives the three
        // bytes K, S, 0.
        assertArrayEquals(new byte[]{'K', 'S', 0}, ArgumentValidator.checkString("KS"));
    }

    @Test
    public void secureStringEncodesWithAClosingZeroAndWipes() throws Exception {
        char[] input = "Pä".toCharArray();
        SecureString secret = new SecureString(input);
        // Constructing the SecureString clears the caller's array, so the two chars of input
        // become two zero chars.
        assertArrayEquals(new char[2], input);
        // In UTF-8, ä takes two bytes and a closing zero follows, four bytes in all.
        assertArrayEquals(new byte[]{'P', (byte) 0xC3, (byte) 0xA4, 0}, secret.getUtf8Bytes());
        // Latin-1 gives ä a single byte, so the same secret is three bytes with its terminator.
        assertArrayEquals(new byte[]{'P', (byte) 0xE4, 0}, secret.getLatin1Bytes());
        // The euro sign has no Latin-1 form, so the encoding fails with the unsupported-encoding
        // code instead of substituting a byte.
        assertEquals(ErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.code, sdkError(() -> new SecureString("€".toCharArray()).getLatin1Bytes()));
        SecureString.wipe(secret);
        // After wipe, both the chars and the derived bytes read as null.
        assertNull(secret.getChars());
        assertNull(secret.getUtf8Bytes());
    }

    @Test
    public void byteUtilsHexAndTerminateAndStripQueries() {
        // toHex writes two uppercase digits per byte, so 0x10 gives "10".
        assertEquals("00FF10", ByteUtils.toHex(new byte[]{0, (byte) 0xFF, 0x10}));
        // The second argument limits how many bytes are converted: 2 takes only the first two.
        assertEquals("00FF", ByteUtils.toHex(new byte[]{0, (byte) 0xFF, 0x10}, 2));
        // A null array yields an empty string, not an exception.
        assertEquals("", ByteUtils.toHex(null));
        assertArrayEquals(new byte[]{1, 0}, ByteUtils.appendNullByte(new byte[]{1}));
        // A null input stays null instead of becoming a lone terminator.
        assertNull(ByteUtils.toNullTerminatedBytes(null));
        // The query and fragment are dropped; scheme, host, port and path are kept.
        assertEquals("https://example.org:8443/a/b", ByteUtils.stripUrlQuery("https://example.org:8443/a/b?pin=1#x"));
        // Text that is not a URL comes back unchanged.
        assertEquals("not a url", ByteUtils.stripUrlQuery("not a url"));
    }

    @Test
    public void parameterReaderChecksTheAppsConfiguration() throws Exception {
        // The listener is built from nulls, and the reads below still work with it.
        ParameterReader reader = new ParameterReader(new SDKListener(null, null));
        assertEquals(Integer.valueOf(5), reader.getParameter(Integer.class, AstConfigParameter.CONNECTION_RETRY_COUNTER));
        assertEquals("software", reader.getParameter(String.class, AstConfigParameter.CERTIFICATE_POLICY));
        // Reading SERVER_BUSY_TIMEOUT as a String fails with that parameter's own type code.
        assertEquals(ErrorCode.PARAM_SERVER_BUSY_TIMEOUT_TYPE.code, sdkError(() -> reader.getParameter(String.class, AstConfigParameter.SERVER_BUSY_TIMEOUT)));
        // Reading WHITELIST as a list fails with the whitelist type code.
        assertEquals(ErrorCode.PARAM_INVALID_WHITELIST_TYPE.code, sdkError(() -> reader.getListParameter(AstConfigParameter.WHITELIST)));
        // A parameter the reader has no case for ends in a plain RuntimeException, not an SDK
        // error code.
        assertEquals("ConfigParameter not supported",
                assertThrows(RuntimeException.class, () -> reader.getParameter(Integer.class, AstConfigParameter.LANGUAGE)).getMessage());
    }
}

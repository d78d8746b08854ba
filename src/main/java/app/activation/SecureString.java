/*
 * Holds secret characters in a private char array, copied from the caller, whose own array is then
 * zeroed. The getters hand out the characters or a NUL-terminated UTF-8 or Latin-1 encoding.
 * Encoding failures become an SdkException with component ROUTER. wipe zeroes the array, sets it
 * to null and marks the instance invalid. Later accessor calls log a message and the stack trace
 * but still run, so they return null. All instance accessors are synchronized on the object.
 */
package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

public class SecureString {

    /**
     * Tag for every log call in this class.
     */
    private static final String logTag = LogHelper.init(SecureString.class);
    private char[] chars;
    /**
     * Only clear sets this to false; after that, accessors warn but do not throw.
     */
    private boolean valid = true;

    /**
     * The input must not be null, or clear cannot be called on it.
     */
    public static void wipe(SecureString input) {
        input.clear();
    }

    public static char[] toCharArray(String input) {
        return input != null ? input.toCharArray() : null;
    }

    /**
     * A null input leaves chars null, so every getter then returns null.
     */
    public SecureString(char[] inputChars) {
        if (inputChars == null) {
            this.chars = null;
        } else {
            this.chars = Arrays.copyOf(inputChars, inputChars.length);
            //clear the input array so no copy of the characters remains
            Arrays.fill(inputChars, (char) 0);
        }
    }

    /**
     * for encoding with NULL-termination
     */
    private synchronized byte[] encodeChecked(String encoding) throws CharacterCodingException {
        if (!valid) {
            LogHelper.LOG.tag(logTag).message(10275).log();
            ByteUtils.logStackTrace();
        }

        // When chars is null, encode is never called and null is returned rather than a one-byte
        // array; otherwise "ab" in UTF-8 becomes 0x61 0x62 0x00.
        return chars == null ? null : (ByteUtils.appendNullByte(encode(encoding)));
    }

    private synchronized byte[] encode(String encoding) throws CharacterCodingException {
        if (!valid) {
            LogHelper.LOG.tag(logTag).message(10276).log();
            ByteUtils.logStackTrace();
        }

        byte[] result = null;

        if (chars != null) {
            // REPORT makes unencodable input throw instead of being replaced, so a character such
            // as '€' fails under ISO-8859-1 and getLatin1Bytes turns that into an SdkException.
            CharsetEncoder enc = Charset.forName(encoding).newEncoder();
            enc.onMalformedInput(CodingErrorAction.REPORT);
            enc.onUnmappableCharacter(CodingErrorAction.REPORT);
            ByteBuffer bb = enc.encode(CharBuffer.wrap(chars));
            // The returned buffer's limit marks the end of the encoded bytes, and its backing
            // array may be larger, so only limit() bytes are copied.
            result = new byte[bb.limit()];
            bb.get(result);
        }

        return (result);
    }

    private synchronized void clear() {
        // Marked invalid even if chars was already null, so a wiped null instance still warns on
        // access.
        valid = false;

        if (chars != null) {
            Arrays.fill(chars, (char) 0);
            chars = null;
        }
    }

    /**
     * Returns the internal array itself, not a copy: changes by the caller alter this instance,
     * and a later wipe zeroes the caller's reference too.
     */
    public final synchronized char[] getChars() {
        if (!valid) {
            LogHelper.LOG.tag(logTag).message(10274).log();
            ByteUtils.logStackTrace();
        }

        return (chars);
    }

    public final synchronized byte[] getUtf8Bytes() throws SdkException {

        try {
            return (encodeChecked("UTF-8"));
        } catch (CharacterCodingException e) {
            throw new SdkException(ComponentType.ROUTER, ErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.getCode());
        }
    }

    public final synchronized byte[] getLatin1Bytes() throws SdkException {

        try {
            return (encodeChecked("ISO-8859-1"));
        } catch (CharacterCodingException e) {
            throw new SdkException(ComponentType.ROUTER, ErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.getCode());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares contents only, so two wiped or null-built instances are equal, and hashCode
        // gives them the same value.
        return (o instanceof SecureString && Arrays.equals(this.chars, ((SecureString) o).chars));

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(chars);
    }

    /**
     * Zeroes the characters if the instance was never wiped before collection.
     */
    @Override
    protected void finalize() throws Throwable {
        if (this.chars != null) {
            Arrays.fill(this.chars, (char) 0);
        }

        super.finalize();
    }
}

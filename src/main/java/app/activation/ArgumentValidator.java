/*
 * Validates the arguments of public SDK calls with static checks that all go through require. An
 * instance also downloads URLs, but only after matching them against a list of regular
 * expressions. The checks keep no state. The download path runs isAllowed first, then opens the
 * connection with the pinned TLS setup, and turns each kind of failure into an SdkException of
 * component WEBVIEW_MODEL.
 */
package app.activation;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstKeyMode;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Checks of the arguments of public SDK calls. A rejected argument is an OfflineStateException
 * with INVALID_PARAMETER and the error code naming the argument; the caller ends the step with it.
 * An instance downloads URLs that its whitelist allows.
 */
public final class ArgumentValidator {
    private static final String TAG = LogHelper.tagFor(ArgumentValidator.class);

    private final List<String> whitelist;

    /**
     * @param whitelist regular expressions; a URL is allowed if one matches it whole
     */
    public ArgumentValidator(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    /**
     * The single point of rejection: the status is always INVALID_PARAMETER, and only the error
     * code changes with the argument checked.
     */
    private static void require(boolean valid, ErrorCode error) throws OfflineStateException {
        if (!valid) {
            throw new OfflineStateException(AstStatus.INVALID_PARAMETER, error);
        }
    }

    public static void check(AstDeviceType deviceType) throws OfflineStateException {
        require(deviceType != null, ErrorCode.PARAM_DEVICE_TYPE_IS_NULL);
    }

    public static void check(AstConfirmation confirmation) throws OfflineStateException {
        require(confirmation != null, ErrorCode.PARAM_CONFIRMATION_IS_NULL);
    }

    /**
     * The same check as check(AstConfirmation).
     */
    public static void validate(AstConfirmation confirmation) throws OfflineStateException {
        check(confirmation);
    }

    public static void check(AstPropertyOwner owner) throws OfflineStateException {
        require(owner != null, ErrorCode.PARAM_PROPERTY_OWNER_IS_NULL);
    }

    /**
     * Null and "" are rejected with the same code; a string of spaces passes, because only the
     * length is tested.
     */
    public static void check(String value) throws OfflineStateException {
        require(value != null && value.length() > 0, ErrorCode.PARAM_STRING_IS_EMPTY);
    }

    /**
     * A null SecureString, and one whose getChars returns null or an empty array, all give the
     * same error.
     */
    public static void check(SecureString value) throws OfflineStateException {
        char[] chars = value == null ? null : value.getChars();
        require(chars != null && chars.length > 0, ErrorCode.PARAM_SECURE_STRING_IS_EMPTY);
    }

    public static void checkKeyMode(AstKeyMode keyMode) throws OfflineStateException {
        require(keyMode != null, ErrorCode.PARAM_KEY_MODE_IS_NULL);
    }

    /**
     * Only presence and length are checked, so a one-character array passes.
     */
    public static void checkPassword(char[] password) throws OfflineStateException {
        require(password != null && password.length > 0, ErrorCode.PARAM_PASSWORD_IS_EMPTY);
    }

    /**
     * The string as the native side takes it: UTF-8 with a closing 0 byte. Text that UTF-8
     * cannot encode (a lone surrogate) is an SdkException.
     */
    public static byte[] checkString(String value) throws SdkException {
        // The UTF-8 bytes come from SecureString's encoder, and the temporary copy is wiped in
        // finally, also when encoding throws. value must be non-null, since toCharArray is called
        // on it.
        SecureString secure = new SecureString(value.toCharArray());
        try {
            return secure.getUtf8Bytes();
        } finally {
            SecureString.wipe(secure);
        }
    }

    private boolean isAllowed(URL url) {
        if (whitelist == null) {
            return false;
        }
        String address = url.toExternalForm();
        for (String entry : whitelist) {
            try {
                if (entry != null && Pattern.matches(entry, address)) {
                    return true;
                }
            } catch (PatternSyntaxException e) {
                LogHelper.LOG.tag(TAG).text("invalid whitelist entry").arg(entry).log();
            }
        }
        return false;
    }

    /**
     * Opens the URL if the whitelist allows it. A blocked URL is DOWNLOADER_URL_BLOCKED, an HTTPS
     * server without the pinned certificate (CertificatePinTrustManager) DOWNLOADER_SSL_UNTRUSTED,
     * any other failure
     * DOWNLOADER_UNHANDLED_EXCEPTION.
     */
    public InputStream download(URL url) throws SdkException {
        if (!isAllowed(url)) {
            LogHelper.LOG.tag(TAG).text("url blocked").appendUrl(url).log();
            throw new SdkException(ComponentType.WEBVIEW_MODEL, ErrorCode.DOWNLOADER_URL_BLOCKED.getCode());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only HTTPS connections get the pinned socket factory and hostname verifier; a plain
            // HTTP URL that the whitelist allows is fetched without TLS.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(CertificatePinTrustManager.createSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(CertificatePinTrustManager.createHostnameVerifier());
            }
            // Any status outside 200–299 fails. For example, 204 gives 2 and passes, while 304
            // gives 3, becomes an IOException here and so ends as DOWNLOADER_UNHANDLED_EXCEPTION.
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The connection is not disconnected on success; the caller reads from and closes the
            // returned stream.
            return connection.getInputStream();
        } catch (SSLException e) {
            LogHelper.LOG.tag(TAG).text("untrusted server").appendUrl(url).error(e).log();
            throw new SdkException(ComponentType.WEBVIEW_MODEL, ErrorCode.DOWNLOADER_SSL_UNTRUSTED.getCode());
        } catch (IOException e) {
            LogHelper.LOG.tag(TAG).text("download failed").appendUrl(url).error(e).log();
            throw new SdkException(ComponentType.WEBVIEW_MODEL, ErrorCode.DOWNLOADER_UNHANDLED_EXCEPTION.getCode());
        } catch (GeneralSecurityException e) {
            LogHelper.LOG.tag(TAG).text("no TLS").appendUrl(url).error(e).log();
            throw new SdkException(ComponentType.WEBVIEW_MODEL, ErrorCode.DOWNLOADER_UNHANDLED_EXCEPTION.getCode());
        }
    }
}

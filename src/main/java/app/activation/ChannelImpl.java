/*
 * Sends an AstRequest over HttpURLConnection and reports the outcome in the returned AstResponse
 * as OK, HTTP_ERROR, SSL_ERROR, CONN_TIMEOUT or CONN_FAILED, instead of throwing. Each transfer
 * opens a fresh connection and disconnects it in finally. Whether a channel may still transfer
 * depends on the map it was given, whose lock guards the closed flag. A cookie store shared by all
 * instances supplies and records cookies only while sharing is on.
 */
package app.activation;

import android.util.Base64;

import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.astchannel.AstHttpMethod;
import com.selrira.midapp.ast.api.astchannel.AstRequest;
import com.selrira.midapp.ast.api.astchannel.AstResponse;
import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * The HTTP channel of one thread (AstSdkImpl.getAstChannel). HTTPS servers must present the
 * pinned certificate (CertificatePinTrustManager). Cookies are kept for all channels while
 * cookie sharing is on, and dropped on init, exit and clearCookies. A channel the SDK no longer
 * holds in its channel map (after exit) is closed.
 */
public final class ChannelImpl implements AstChannel {
    private static final String TAG = LogHelper.tagFor(ChannelImpl.class);
    private static final CookieManager cookies = new CookieManager();
    private static volatile boolean cookieSharing;

    /**
     * Shared with the SDK and used as the lock for the closed flag; it is only read here.
     */
    private final HashMap<Long, AstChannel> channels;
    private boolean closed;
    /**
     * Volatile so that closeConnection, which is not synchronized, sees the connection a running
     * transfer has set.
     */
    private volatile HttpURLConnection connection;

    public ChannelImpl(HashMap<Long, AstChannel> channels) {
        this.channels = channels;
    }

    public static void clearCookies() {
        cookies.getCookieStore().removeAll();
    }

    public static void setCookieSharing(boolean enable) {
        cookieSharing = enable;
    }

    public boolean isOpen() {
        synchronized (channels) {
            // Closing is one-way: once the channel is missing from the map it stays closed, even
            // if it is put back later.
            if (!channels.containsValue(this)) {
                closed = true;
            }
            return !closed;
        }
    }

    public void close() {
        synchronized (channels) {
            closed = true;
        }
        closeConnection();
    }

    @Override
    public void closeConnection() {
        // Read once into a local, so a concurrent call that nulls the field cannot cause a
        // NullPointerException here.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
            connection = null;
        }
    }

    @Override
    public synchronized AstResponse transfer(AstRequest request) {
        if (!isOpen()) {
            return new AstResponse(AstTransferStatus.CONN_FAILED, 0, null);
        }
        try {
            URL url = new URL(request.getUrl());
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(CertificatePinTrustManager.createSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(CertificatePinTrustManager.createHostnameVerifier());
            }
            // The timeout is in seconds: 30 becomes 30000 ms, for connecting and for reading.
            connection.setConnectTimeout(request.getTimeout() * 1000);
            connection.setReadTimeout(request.getTimeout() * 1000);
            // Any method other than POST is sent as GET.
            connection.setRequestMethod(request.getHttpMethod() == AstHttpMethod.POST ? "POST" : "GET");
            if (request.getUser() != null) {
                // Basic authentication encodes "user:password" as UTF-8, then Base64 without line
                // breaks. No header is set when there is no user.
                String credentials = request.getUser() + ":" + request.getPassword();
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
            }
            for (String header : request.getHeaders()) {
                // Splits at the first colon and trims both sides, so "Accept: text/plain" sets
                // Accept to "text/plain". A header with no colon, or one that starts with a colon,
                // is skipped.
                int colon = header.indexOf(':');
                if (colon > 0) {
                    connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
            URI uri = url.toURI();
            if (cookieSharing) {
                // The store returns its matching cookies as request headers, normally under
                // "Cookie", which are added without replacing others.
                for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
                    for (String value : cookie.getValue()) {
                        connection.addRequestProperty(cookie.getKey(), value);
                    }
                }
            }
            // Only a request with transfer data gets a body, and that stream is closed before the
            // response is read.
            if (request.getTransferData() != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.getTransferData());
                out.close();
            }
            int httpCode = connection.getResponseCode();
            if (cookieSharing) {
                // While sharing is on, Set-Cookie headers of every response are stored, error
                // responses included.
                cookies.put(uri, connection.getHeaderFields());
            }
            // Non-2xx bodies come from the error stream, which may be null; the body is then
            // empty. A 404, for example, returns HTTP_ERROR, code 404 and the error page.
            InputStream in = httpCode / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            return new AstResponse(httpCode / 100 == 2 ? AstTransferStatus.OK : AstTransferStatus.HTTP_ERROR, httpCode, data);
        } catch (SSLException e) {
            LogHelper.LOG.tag(TAG).text("ssl").error(e).log();
            return new AstResponse(AstTransferStatus.SSL_ERROR, 0, null);
        } catch (SocketTimeoutException e) {
            LogHelper.LOG.tag(TAG).text("timeout").error(e).log();
            return new AstResponse(AstTransferStatus.CONN_TIMEOUT, 0, null);
        } catch (Exception e) {
            LogHelper.LOG.tag(TAG).text("failed").error(e).log();
            return new AstResponse(AstTransferStatus.CONN_FAILED, 0, null);
        } finally {
            closeConnection();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until the end of the stream, then closes the stream.
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}

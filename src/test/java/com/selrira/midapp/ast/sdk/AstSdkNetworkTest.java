/*
 * Exercises the SDK's network paths against LocalServer instances, one plain HTTP and one HTTPS,
 * which record every request they receive. Each test starts the SDK, sets the answers it needs,
 * makes the call, and checks both the SDK's result or callback and what reached the server. The
 * servers are kept in fields so that stopServers can stop whichever ones a test created.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.astchannel.AstRequest;
import com.selrira.midapp.ast.api.astchannel.AstResponse;
import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;
import com.selrira.midapp.ast.api.enums.AstUrlBlockedReason;
import com.selrira.midapp.ast.api.macro.AstMacroSdk;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationConfig;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationResult;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationStatus;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK's network calls against local servers on 127.0.0.1: its HTTP channel, the hardened
 * download (only whitelisted URLs, only the pinned server certificate), anonymous activation, and
 * its web view.
 */
@RunWith(RobolectricTestRunner.class)
public class AstSdkNetworkTest {
    private final SdkSession session = new SdkSession();
    /**
     * Stays null until a test creates it; stopServers skips null servers.
     */
    private LocalServer http;
    private LocalServer https;

    @After
    public void stopServers() {
        for (LocalServer server : new LocalServer[]{http, https}) {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** The app's account "app" with that password, and the server's URLs for new and deleted users. */
    private static AnonymousActivationConfig config(final URL newUser, final URL deleteUser, final String password) {
        // The user name is always "app", and both URLs are fixed when the config is built. The
        // refused-activation test passes the same URL for both.
        return new AnonymousActivationConfig() {
            public URL getNewUserUrl() {
                return newUser;
            }

            public URL getDeleteUserUrl() {
                return deleteUser;
            }

            public String getUsername() {
                return "app";
            }

            public String getPassword() {
                return password;
            }
        };
    }

    /**
     * Builds a request for the URL with a timeout of 5 and returns the channel's response, so each
     * transfer has finished before the next line runs.
     */
    private static AstResponse get(AstChannel channel, String url) {
        return channel.transfer(new AstRequest.Builder(url).timeout(5).build());
    }

    @Test
    public void channelTransfersAndSharesCookiesWhenEnabled() throws Exception {
        AstSdk sdk = session.start().sdk;
        http = LocalServer.http().answer("/hello", 200, "hi", "Set-Cookie: session=42");
        https = LocalServer.https().answer("/hello", 200, "hi");
        AstChannel channel = sdk.getAstChannel();
        AstResponse response = get(channel, http.url("/hello"));
        assertEquals(AstTransferStatus.OK, response.getStatus());
        assertEquals(200, response.getHttpCode());
        assertArrayEquals("hi".getBytes(), response.getReceivedData());
        get(channel, http.url("/hello"));
        // The second request, made before this call, went without a cookie. After enabling, the
        // third request still goes without one, so cookies from the earlier responses are not
        // sent. The Set-Cookie on the third response is sent with the fourth request.
        sdk.enableCookieSharing(true);
        get(channel, http.url("/hello"));
        get(channel, http.url("/hello"));
        assertEquals(Arrays.asList(null, null, null, "session=42"), Arrays.asList(
                http.requests().get(0).cookie, http.requests().get(1).cookie, http.requests().get(2).cookie, http.requests().get(3).cookie));
        // The HTTPS server's certificate is refused, giving SSL_ERROR. A path the server has no
        // answer for gives HTTP_ERROR.
        assertEquals(AstTransferStatus.SSL_ERROR, get(channel, https.url("/hello")).getStatus());
        assertEquals(AstTransferStatus.HTTP_ERROR, get(channel, http.url("/missing")).getStatus());
    }

    @Test
    public void hardenedDownloadOnlyFromWhitelistedPinnedServers() throws Exception {
        AstSdk sdk = session.start().sdk;
        http = LocalServer.http().answer("/file", 200, "content");
        https = LocalServer.https().answer("/file", 200, "content");
        InputStream in = sdk.getHardenedDownload(new URL(http.url("/file")));
        assertEquals("content", new Scanner(in).useDelimiter("\\A").next());
        // the certificate is not the pinned one
        assertNull(sdk.getHardenedDownload(new URL(https.url("/file"))));
        // A blocked download returns null and raises onUrlBlocked with the URL and the reason.
        assertEquals(Arrays.asList("onUrlBlocked", https.url("/file"), AstUrlBlockedReason.CERTIFICATE_ERROR),
                Arrays.asList(session.await("onUrlBlocked")));
        // Same server and path, but the host name is not on the whitelist.
        String offList = http.url("/file").replace("127.0.0.1", "localhost");
        assertNull(sdk.getHardenedDownload(new URL(offList)));
        assertEquals(AstUrlBlockedReason.WHITE_LIST_ERROR, session.await("onUrlBlocked")[2]);
        // The HTTP server saw only one request, so the localhost URL was refused before any
        // connection was made.
        assertEquals(1, http.requests().size());
    }

    @Test
    public void anonymousActivationThenItsRevert() throws Exception {
        AstSdk sdk = session.start().sdk;
        // An unactivated session begins with an activation, and the anonymous activation then
        // answers it.
        session.await("onActivationBegin");
        http = LocalServer.http().answer("/users/new", 200, "{\"userId\":\"anon-0001\",\"activationCode\":\"AC-ANON\"}")
                .answer("/users/delete", 200, "{}");
        AnonymousActivationConfig config = config(new URL(http.url("/users/new")), new URL(http.url("/users/delete")), "secret");
        sdk.getMacroSdk().doAnonymousActivation(config, session.as(AstMacroSdk.OnResultListener.class));
        // The listener's isFinished call carries the result at index 1.
        AnonymousActivationResult result = (AnonymousActivationResult) session.await("isFinished")[1];
        assertEquals(AnonymousActivationStatus.OK, result.getStatus());
        assertEquals("anon-0001", result.getUserName());
        // The activation request is a POST with Basic authentication of "app:secret",
        // Base64-encoded without line breaks.
        LocalServer.Request request = http.requests().get(0);
        assertEquals("POST", request.method);
        assertEquals("Basic " + Base64.encodeToString("app:secret".getBytes(), Base64.NO_WRAP), request.authorization);

        // Reverting sends the new user id in the body of a request to the delete URL.
        assertEquals(AstStatus.OK, result.revertActivation());
        assertEquals("/users/delete", http.requests().get(1).path);
        assertTrue(http.requests().get(1).body, http.requests().get(1).body.contains("\"userId\": \"anon-0001\""));
        session.await("onLoginBegin");
    }

    @Test
    public void anonymousActivationRefusedByTheServer() throws Exception {
        AstSdk sdk = session.start().sdk;
        // A 401 answer maps to BASIC_AUTHENTICATION_FAILED. Reverting after the failed activation
        // still returns OK.
        http = LocalServer.http().answer("/users/new", 401, "");
        URL newUser = new URL(http.url("/users/new"));
        sdk.getMacroSdk().doAnonymousActivation(config(newUser, newUser, "wrong"), session.as(AstMacroSdk.OnResultListener.class));
        AnonymousActivationResult result = (AnonymousActivationResult) session.await("isFinished")[1];
        assertEquals(AnonymousActivationStatus.BASIC_AUTHENTICATION_FAILED, result.getStatus());
        assertEquals(AstStatus.OK, result.revertActivation());
    }

    @Test
    public void webViewLoadsWhitelistedPagesBlocksOthersAndShowsTheErrorPage() {
        AstSdk sdk = session.start().sdk;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        AstWebViewListener listener = session.as(AstWebViewListener.class);
        // The listener receives onUrlBlocked for refused URLs; the loaded URL is read from the
        // WebView shadow.
        WebView view = sdk.openWebView(activity, "https://allowed.example/start", listener);
        assertEquals("https://allowed.example/start", shadowOf(view).getLastLoadedUrl());
        // A URL off the whitelist is not loaded, so the first view keeps the last allowed page.
        sdk.openWebView(activity, "https://elsewhere.example/", listener);
        assertEquals(Arrays.asList("onUrlBlocked", "https://elsewhere.example/", AstUrlBlockedReason.WHITE_LIST_ERROR),
                Arrays.asList(session.await("onUrlBlocked")));
        assertEquals("https://allowed.example/start", shadowOf(view).getLastLoadedUrl());
        // Reports a failed load through the client the SDK installed, and the SDK answers by
        // loading its own error page as data.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", "https://allowed.example/start");
        assertEquals("The page could not be opened", shadowOf(view).getLastLoadData().data);
        // closeWebView destroys the activity's view. closeWebViews also blanks its view with
        // about:blank before destroying it.
        sdk.closeWebView(activity);
        assertTrue(shadowOf(view).wasDestroyCalled());
        WebView next = sdk.openWebView(activity, "https://allowed.example/next");
        sdk.closeWebViews();
        assertEquals("about:blank", shadowOf(next).getLastLoadedUrl());
        assertTrue(shadowOf(next).wasDestroyCalled());
        // Runs the activity through the rest of its lifecycle so that it ends with the test.
        controller.pause().stop().destroy();
    }
}

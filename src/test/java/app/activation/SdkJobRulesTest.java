/*
 * Checks under Robolectric the SDK rules other calls rest on: how the certificate policy is read
 * and which policies pass without the Bluetooth permission, how the parameter reader tells null
 * values from mistyped ones, how the whitelist matches URLs, that the trust manager accepts only
 * its pinned certificate, and that update information reaches the listener only after both its
 * report and its details arrived. Every test works on one SdkSession, whose config map the tests
 * edit and whose recorded callbacks await and has read back.
 */
package app.activation;

import static com.selrira.midapp.ast.sdk.SdkSession.sdkError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.ast.sdk.LocalServer;
import com.selrira.midapp.ast.sdk.SdkSession;
import com.selrira.midapp.ast.sdk.configuration.ConfigChecker;
import com.selrira.midapp.ast.sdk.configuration.ParameterReader;
import com.selrira.midapp.ast.sdk.sdkapi.AppContext;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the SDK's other calls rest on: the certificate policy and the app's configuration,
 * the whitelist, the pinned server certificate and the pairing of update reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobRulesTest {
    /**
     * JUnit builds a new instance for each test, so config edits made in one test never reach
     * another.
     */
    private final SdkSession session = new SdkSession();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The SDK finds its context through AppContext, so this must run before any ConfigChecker
        // or session call.
        AppContext.INSTANCE.setContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Stores the value as the certificate policy and reads it back through a fresh ConfigChecker,
     * so each call sees only the latest value; a null value makes the read throw the SdkException
     * whose code sdkError returns.
     */
    private int policy(Object value) throws SdkException {
        session.config.put(AstConfigParameter.CERTIFICATE_POLICY, value);
        return new ConfigChecker(new LoggingSdkListener(session.sdkListener())).getCertificatePolicy();
    }

    @Test
    public void certificatePolicyDecidesWhetherBluetoothIsRequired() throws Exception {
        assertEquals(ConfigChecker.CertificatePolicy.SOFTWARE, policy("software"));
        assertEquals(ConfigChecker.CertificatePolicy.HARDWARE, policy("hardware"));
        // Matching is case-sensitive: "Software" does not fail but falls to OTHER.
        assertEquals(ConfigChecker.CertificatePolicy.OTHER, policy("Software"));
        assertEquals(ErrorCode.PARAM_CERTIFICATE_POLICY_IS_NULL.code, sdkError(() -> policy(null)));
        // With the policy still null, checkRequirements returns INVALID_PARAMETER rather than
        // throwing, and reports the null-policy code through onReport, which the next line awaits.
        assertEquals(AstStatus.INVALID_PARAMETER, new ConfigChecker(new LoggingSdkListener(session.sdkListener())).checkRequirements());
        assertEquals(ErrorCode.PARAM_CERTIFICATE_POLICY_IS_NULL.code, session.await("onReport")[2]);

        // without the BLUETOOTH permission only the software policy passes
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Dropping BLUETOOTH from the package info's requested permissions is what the following
        // checks see; the flags array is resized to match the shortened list.
        List<String> requested = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
        requested.remove(Manifest.permission.BLUETOOTH);
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[requested.size()];
        // The software policy needs no Bluetooth, so requirements pass; the "other" policy then
        // fails with INTERNAL_ERROR and a missing-Bluetooth report.
        policy("software");
        assertEquals(AstStatus.OK, new ConfigChecker(new LoggingSdkListener(session.sdkListener())).checkRequirements());
        policy("other");
        assertEquals(AstStatus.INTERNAL_ERROR, new ConfigChecker(new LoggingSdkListener(session.sdkListener())).checkRequirements());
        assertEquals(ErrorCode.ERROR_MISSING_BLUETOOTH_PERMISSION.code, session.await("onReport")[2]);
    }

    @Test
    public void parameterReaderTellsMissingFromMistypedParameters() throws Exception {
        ParameterReader reader = new ParameterReader(session.sdkListener());
        // A key present with a null value counts as missing when read as Integer, while the web
        // view page read below as String gives null instead of throwing.
        session.config.put(AstConfigParameter.CONNECTION_RETRY_COUNTER, null);
        session.config.put(AstConfigParameter.WEB_VIEW_ERROR_PAGE, null);
        // A String where a Boolean is wanted throws the type code, not the null code.
        session.config.put(AstConfigParameter.ALLOW_OFFLINE_PIN_VERIFICATION, "yes");
        assertEquals(ErrorCode.PARAM_CONNECTION_RETRY_COUNTER_IS_NULL.code,
                sdkError(() -> reader.getParameter(Integer.class, AstConfigParameter.CONNECTION_RETRY_COUNTER)));
        assertEquals(ErrorCode.PARAM_ALLOW_OFFLINE_PIN_VERIFICATION_TYPE.code,
                sdkError(() -> reader.getParameter(Boolean.class, AstConfigParameter.ALLOW_OFFLINE_PIN_VERIFICATION)));
        assertNull(reader.getParameter(String.class, AstConfigParameter.WEB_VIEW_ERROR_PAGE));
        // The whitelist already in the config comes back as the same list; set to null it reads as
        // null without error.
        assertEquals(session.config.get(AstConfigParameter.WHITELIST), reader.getListParameter(AstConfigParameter.WHITELIST));
        session.config.put(AstConfigParameter.WHITELIST, null);
        assertNull(reader.getListParameter(AstConfigParameter.WHITELIST));
    }

    @Test
    public void theWhitelistMatchesWholeUrlsAndSkipsBadEntries() throws Exception {
        URL url = new URL("https://allowed.example/file");
        // Each whitelist blocks the URL: null blocks everything, an escaped host without the path
        // fails because the whole URL must match, and the unparsable "[" is skipped while the
        // remaining http pattern does not match an https URL.
        List<List<String>> refusing = Arrays.asList(null, Arrays.asList("https://allowed\\.example"), Arrays.asList("[", "http://.*"));
        for (List<String> whitelist : refusing) {
            assertEquals(ErrorCode.DOWNLOADER_URL_BLOCKED.code,
                    assertThrows(String.valueOf(whitelist), SdkException.class, () -> new ArgumentValidator(whitelist).download(url)).errorCode);
        }
        // a whitelist that is not a list is reported
        session.config.put(AstConfigParameter.WHITELIST, ".*");
        // A whitelist given as a String rather than a list makes the hardened download return null
        // and report the invalid-type code, rather than throw.
        session.start();
        assertNull(session.sdk.getHardenedDownload(url));
        assertEquals(ErrorCode.PARAM_INVALID_WHITELIST_TYPE.code, session.await("onReport")[2]);
    }

    @Test
    public void onlyTheOnePinnedServerCertificateIsTrusted() throws Exception {
        // A freshly generated self-signed certificate cannot be the pinned one, so both chains are
        // refused, the single one as an invalid certificate and the two-element one for its
        // length.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        X509Certificate certificate = LocalServer.selfSigned(generator.generateKeyPair());
        CertificatePinTrustManager manager = new CertificatePinTrustManager();
        // Each refusal message is kept at its own index so one assertion compares all three, with
        // null left where a check passed.
        String[] refusals = new String[3];
        X509Certificate[][] chains = {{certificate}, {certificate, certificate}};
        for (int k = 0; k < 2; k++) {
            try {
                manager.checkServerTrusted(chains[k], "RSA");
            } catch (CertificateException e) {
                refusals[k] = e.getMessage();
            }
        }
        try {
            // Client checks are refused with their own message, whatever the chain.
            manager.checkClientTrusted(chains[0], "RSA");
        } catch (CertificateException e) {
            refusals[2] = e.getMessage();
        }
        assertEquals(Arrays.asList("invalid certificate", "invalid chain length", "CLIENT_AUTH_NOT_SUPPORTED"), Arrays.asList(refusals));
        // the host name is not checked: the pinned certificate is
        assertTrue(CertificatePinTrustManager.createHostnameVerifier().verify("elsewhere.example", null));
    }

    @Test
    public void anUpdateIsDeliveredOnceBothItsReportAndItsDetailsArrived() {
        // The dispatcher gets the session as its update listener; the static calls below reach
        // that listener.
        new UpdateDispatcher(session.as(AstUpdateListener.class));
        // Details for the virtual device arrive first as raw keys; a report for another device
        // type does not release them, and only the matching report delivers one callback with the
        // keys turned back into enum values.
        UpdateDispatcher.InformationAvailableCallback.handleInformationAvailable(AstDeviceType.VIRTUALDEVICE.getKey(),
                AstStatus.UPDATE_NECESSARY.getKey(), "Security", "2.0", AstUpdateType.APP.getKey(), 100);
        UpdateDispatcher.onReportUpdate(AstDeviceType.MIDENTITY);
        assertFalse(session.has("onUpdateInformationAvailable"));
        UpdateDispatcher.onReportUpdate(AstDeviceType.VIRTUALDEVICE);
        assertEquals(Arrays.asList("onUpdateInformationAvailable", AstDeviceType.VIRTUALDEVICE, AstStatus.UPDATE_NECESSARY,
                "Security", "2.0", AstUpdateType.APP, 100), Arrays.asList(session.await("onUpdateInformationAvailable")));

        // UpdateInfo compares by value, so equal fields give equal objects and a differing last
        // number breaks equality; toString lists the fields in constructor order.
        UpdateInfo info = new UpdateInfo(AstDeviceType.MIDENTITY, AstStatus.UPDATE_AVAILABLE, AstUpdateType.APP, null, null, 7);
        assertEquals(info, new UpdateInfo(AstDeviceType.MIDENTITY, AstStatus.UPDATE_AVAILABLE, AstUpdateType.APP, null, null, 7));
        assertFalse(info.equals(new UpdateInfo(AstDeviceType.MIDENTITY, AstStatus.UPDATE_AVAILABLE, AstUpdateType.APP, null, null, 8)));
        assertEquals("[MIDENTITY, UPDATE_AVAILABLE, APP, null, null, 7]", info.toString());
    }
}

/*
 * Runs one anonymous activation from start to end. run() posts to the new-user URL with basic
 * authentication, reads userId and activationCode from the JSON reply and stores the user name in
 * the result. It then installs this object on both the LoggingSdkListener and the optional
 * UpdateListenerForwarder and calls doActivation for the virtual device. The SDK drives the rest
 * through callbacks: onLoginBegin answers with doLogin using the same credentials, and onLoginEnd
 * marks the activation as revertible and finishes with OK. Failure callbacks detach the listeners
 * and finish the result with a mapped status.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.astchannel.AstHttpMethod;
import com.selrira.midapp.ast.api.astchannel.AstRequest;
import com.selrira.midapp.ast.api.astchannel.AstResponse;
import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.ast.api.macro.AstMacroSdk;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationConfig;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationResult;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationStatus;
import com.selrira.midapp.ast.sdk.configuration.ParameterReader;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AnonymousActivationTask extends BaseActivationListener implements Runnable {

    private static final String tag = LogHelper.tagFor(AnonymousActivationTask.class);
    /**
     * Null until run() receives them from requestNewUser; onLoginBegin fails the activation if
     * they are still null.
     */
    private ActivationCredentials credentials;
    private final AnonymousActivationConfig config;
    /**
     * May be null; every use below is guarded by a null check.
     */
    private final UpdateListenerForwarder callback;
    private final AnonymousActivationResultImpl resultHolder;
    private final AstSdk sdk;
    private final LoggingSdkListener loggingSdkListener;

    /**
     * super() calls loggingSdkListener.getDefaultListener() before any check here, so a null
     * loggingSdkListener throws NullPointerException rather than IllegalArgumentException. The
     * checks run in this order, and the first null wins the message.
     */
    public AnonymousActivationTask(AstMacroSdk.OnResultListener<AnonymousActivationResult> astMacroListener, AnonymousActivationConfig config, AstSdk sdk, LoggingSdkListener loggingSdkListener, UpdateListenerForwarder callback) {
        super(loggingSdkListener.getDefaultListener(), callback);
        this.sdk = sdk;
        this.config = config;
        this.loggingSdkListener = loggingSdkListener;
        this.callback = callback;
        if (this.config == null) {
            throw new IllegalArgumentException("AnonymousActivationConfig may not be null.");
        } else if (astMacroListener == null) {
            throw new IllegalArgumentException("AstMacroSdk.OnResultListener may not be null.");
        } else if (this.config.getNewUserUrl() == null) {
            throw new IllegalArgumentException("NewUserUrl may not be null.");
        } else if (this.config.getDeleteUserUrl() == null) {
            throw new IllegalArgumentException("DeleteUserUrl may not be null.");
        } else if (this.config.getUsername() == null) {
            throw new IllegalArgumentException("Basic authentication User ID may not be null.");
        } else if (this.config.getPassword() == null) {
            throw new IllegalArgumentException("Basic authentication Password may not be null.");
        } else {
            // The result holder is created only after every check has passed, so every method
            // below can use it.
            this.resultHolder = new AnonymousActivationResultImpl(astMacroListener, config, sdk, loggingSdkListener);
        }
    }

    /**
     * UNKNOWN_VERSION also maps to REGISTER_APP, while any status not listed, OK included, maps to
     * INTERNAL_ERROR; for example, NOT_REACHABLE becomes SSMS_NOT_REACHABLE.
     */
    private static AnonymousActivationStatus mapStatus(AstStatus astStatus) {
        switch (astStatus) {
            case UPDATE_NECESSARY:
                return AnonymousActivationStatus.UPDATE_NECESSARY;
            case REGISTER_APP:
            case UNKNOWN_VERSION:
                return AnonymousActivationStatus.REGISTER_APP;
            case NOT_REACHABLE:
                return AnonymousActivationStatus.SSMS_NOT_REACHABLE;
            default:
                return AnonymousActivationStatus.INTERNAL_ERROR;
        }
    }

    /**
     * Returns null after it has already finished the result with the reason, so the caller only
     * has to stop.
     */
    private ActivationCredentials requestNewUser() {
        if (this.config == null) {
            LogHelper.LOG.forTag(tag).withCode(10717).log();
            this.resultHolder.failWithError(ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_CONFIG_NULL.code);
            return null;
        }
        AstRequest.Builder builder = new AstRequest.Builder(this.config.getNewUserUrl().toExternalForm());
        int timeout;
        try {
            // The configured value is used as read, with no fallback for -1.
            timeout = new ParameterReader(this.listener).getParameter(Integer.class, AstConfigParameter.SERVER_BUSY_TIMEOUT).intValue();
        } catch (SdkException e) {
            // The component and code carried by the exception are passed on unchanged.
            this.resultHolder.failWithError(e.component, e.errorCode);
            return null;
        }
        builder.basicAuth(this.config.getUsername(), this.config.getPassword()).httpMethod(AstHttpMethod.POST).timeout(timeout);
        builder.header(Arrays.asList("Accept: application/json"));
        AstRequest request = builder.build();
        AstResponse response = this.sdk.getAstChannel().transfer(request);
        // The checks run in order: SSL error, then connection timeout or failure, then HTTP 401,
        // and anything else becomes an internal error.
        if (response.getStatus() != AstTransferStatus.OK) {
            LogHelper.LOG.forTag(tag).withCode(10718).withValue(response.getStatus()).log();
            if (response.getStatus() == AstTransferStatus.SSL_ERROR) {
                this.resultHolder.finish(AnonymousActivationStatus.SSL_ERROR);
            } else if (response.getStatus() == AstTransferStatus.CONN_TIMEOUT || response.getStatus() == AstTransferStatus.CONN_FAILED) {
                this.resultHolder.finish(AnonymousActivationStatus.ANONYMOUS_ACTIVATION_NOT_REACHABLE);
            } else if (response.getHttpCode() == 401) {
                this.resultHolder.finish(AnonymousActivationStatus.BASIC_AUTHENTICATION_FAILED);
            } else {
                // The transfer status ordinal is added to the base code, so each status gets its
                // own number; for example, a status with ordinal 3 yields the base code plus 3.
                this.resultHolder.failWithError(ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_AST_CHANNEL_STATE_NOT_OK.code + response.getStatus().ordinal());
            }
            return null;
        }
        JSONObject json;
        try {
            // The body is decoded with the platform default charset. Any failure, including
            // missing data or text that is not JSON, is caught below.
            String responseText = new String(response.getReceivedData());
            json = new JSONObject(responseText);
        } catch (Exception e) {
            LogHelper.LOG.forTag(tag).withCode(10719).withValue(e).log();
            this.resultHolder.failWithError(ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_JSON_EXCEPTION.code);
            return null;
        }
        String userId;
        try {
            // A reply without userId ends the run with a code distinct from the one for a missing
            // activationCode.
            userId = json.getString("userId");
        } catch (Exception e) {
            LogHelper.LOG.forTag(tag).withCode(10720).withValue(e).log();
            this.resultHolder.failWithError(ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_JSON_EXCEPTION_USER_ID_NOT_FOUND.code);
            return null;
        }
        char[] activationCode;
        try {
            activationCode = json.getString("activationCode").toCharArray();
        } catch (Exception e) {
            LogHelper.LOG.forTag(tag).withCode(10721).withValue(e).log();
            this.resultHolder.failWithError(ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_JSON_EXCEPTION_ACTIVATION_CODE_NOT_FOUND.code);
            return null;
        }
        // This non-null return is the only path on which run() goes on to call doActivation.
        return new ActivationCredentials(activationCode, userId);
    }

    @Override
    public void onActivationBegin(AstDeviceType astDeviceType) {
        // The forwarder's current listener is cleared before the event is passed on to
        // loggingSdkListener.
        this.loggingSdkListener.setListener(null);
        if (this.callback != null) {
            this.callback.setCurrentListener(null);
        }
        // The event goes straight to loggingSdkListener rather than through the base class.
        this.loggingSdkListener.onActivationBegin(astDeviceType);
    }

    @Override
    public void onActivationEnd(AstDeviceType astDeviceType, AstStatus astStatus) {
        LogHelper.LOG.forTag(tag).withCode(10724).withValue(astStatus).log();
        // OK and UPDATE_AVAILABLE need no action here, so the flow continues to the login
        // callbacks.
        if (astStatus != AstStatus.OK && astStatus != AstStatus.UPDATE_AVAILABLE) {
            LogHelper.LOG.forTag(tag).withCode(10725).withValue(astStatus).log();
            this.loggingSdkListener.setListener(null);
            // For UPDATE_NECESSARY the forwarder keeps this object as its current listener; every
            // other failure clears it.
            if (astStatus != AstStatus.UPDATE_NECESSARY && this.callback != null) {
                this.callback.setCurrentListener(null);
            }
            // The error code is always the activation-failed code; only the status varies with
            // mapStatus.
            this.resultHolder.finishWithError(mapStatus(astStatus), ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_FAILED.code);
        }
    }

    @Override
    public void onAlert(AstDeviceType astDeviceType, int alertCode, int alertValue) {
        LogHelper.LOG.forTag(tag).withCode(10733).withValue(astDeviceType).withCode(10734).withNumber(alertCode).withCode(10735).withNumber(alertValue).log();
        // Both listeners are cleared for every alert before the alert is examined.
        this.loggingSdkListener.setListener(null);
        if (this.callback != null) {
            this.callback.setCurrentListener(null);
        }
        // Any other pair, such as 500/24, is passed to loggingSdkListener, and the result is not
        // finished here.
        if (alertCode != 500 || alertValue != 25) {
            this.loggingSdkListener.onAlert(astDeviceType, alertCode, alertValue);
            return;
        }
        // Alert 500/25: restart the SDK with the same client information and report REGISTER_APP
        String locale = this.sdk.getInformation().getClientInformation().getLocale();
        byte[] version = this.sdk.getInformation().getClientInformation().getVersion();
        String appName = this.sdk.getInformation().getClientInformation().getAppName();
        this.sdk.exit(0);
        this.sdk.init(locale, version, appName);
        // Revert is switched off before finishing, so revertActivation on this result returns OK
        // without deleting the user.
        this.resultHolder.setRevertRequired(false);
        this.resultHolder.finish(AnonymousActivationStatus.REGISTER_APP);
    }

    @Override
    public void onCertificateDataAvailable(AstDeviceType astDeviceType, byte[] bArr) {
        // Only logged; the certificate bytes are not used.
        LogHelper.LOG.forTag(tag).withCode(10731).log();
    }

    @Override
    public void onInformationAvailable(AstContextType astContextType, AstInformationKey astInformationKey, Object value) {
        LogHelper.LOG.forTag(tag).withCode(10729).withText(astInformationKey.toString()).log();
    }

    @Override
    public void onLoginBegin(AstDeviceType astDeviceType, List<String> list) {
        LogHelper.LOG.forTag(tag).withCode(10726).log();
        // If run() never set the credentials, login cannot go ahead, and the activation ends as
        // INTERNAL_ERROR.
        if (this.credentials == null) {
            LogHelper.LOG.forTag(tag).withCode(10727).log();
            this.loggingSdkListener.setListener(null);
            if (this.callback != null) {
                this.callback.setCurrentListener(null);
            }
            this.resultHolder.finishWithError(AnonymousActivationStatus.INTERNAL_ERROR, ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_ON_LOGIN_BEGIN_INVALID_PARAMETER.code);
            return;
        }
        if (this.callback != null) {
            // This object is installed on the forwarder again before doLogin, so the login
            // callbacks come back here.
            this.callback.setCurrentListener(this);
        }
        this.sdk.doLogin(astDeviceType, this.credentials.getUserId(), this.credentials.getUserName());
    }

    @Override
    public void onLoginEnd(AstDeviceType astDeviceType, AstStatus astStatus, String text, String details, int code, int extra) {
        LogHelper.LOG.forTag(tag).withCode(10728).withValue(astStatus).log();
        // The logging listener is cleared at every login end, whether it succeeded or failed.
        this.loggingSdkListener.setListener(null);
        if (astStatus != AstStatus.OK && astStatus != AstStatus.UPDATE_AVAILABLE) {
            if (astStatus != AstStatus.UPDATE_NECESSARY && this.callback != null) {
                this.callback.setCurrentListener(null);
            }
            // A failed login turns revert off, so revertActivation returns OK.
            this.resultHolder.setRevertRequired(false);
            this.resultHolder.finishWithError(mapStatus(astStatus), ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_LOGIN_FAILED.code);
            return;
        }
        // OK and UPDATE_AVAILABLE both arrive here and make the activation revertible through the
        // stored reverter.
        this.resultHolder.setRevertRequired(true);
        // Only OK clears the forwarder; with UPDATE_AVAILABLE this object stays as its current
        // listener.
        if (astStatus == AstStatus.OK && this.callback != null) {
            this.callback.setCurrentListener(null);
        }
        this.resultHolder.finish(AnonymousActivationStatus.OK);
    }

    @Override
    public void onServerConnection(AstDeviceType astDeviceType, AstConnectionState astConnectionState) {
        LogHelper.LOG.forTag(tag).withCode(10730).withText(astConnectionState.toString()).log();
    }

    @Override
    public void onUpdateInformationAvailable(AstDeviceType astDeviceType, AstStatus astStatus, String updateName, String updateVersion, AstUpdateType astUpdateType, int downloadSize) {
        LogHelper.LOG.forTag(tag).withCode(10732).withText(astStatus.toString()).log();
        if (this.callback != null) {
            if (astStatus == AstStatus.UPDATE_AVAILABLE) {
                this.callback.setCurrentListener(null);
            } else if (astStatus == AstStatus.UPDATE_NECESSARY) {
                this.callback.setCurrentListener(null);
                this.callback.onUpdateInformationAvailable(astDeviceType, astStatus, updateName, updateVersion, astUpdateType, downloadSize);
            }
        }
    }

    @Override
    public void run() {
        LogHelper.LOG.forTag(tag).withCode(10722).log();
        this.credentials = requestNewUser();
        if (this.credentials != null) {
            this.resultHolder.setUserName(this.credentials.getUserName());
        } else {
            // No credentials means requestNewUser has already finished the result, so there is
            // nothing left to do.
            return;
        }
        try {
            // The listeners are installed before doActivation, so callbacks that doActivation
            // triggers reach this object.
            this.loggingSdkListener.setListener(this);
            if (this.callback != null) {
                this.callback.setCurrentListener(this);
            }
            this.sdk.doActivation(AstDeviceType.VIRTUALDEVICE, this.credentials.getUserId(), this.credentials.getUserName(), this.credentials.getActivationCode());
        } catch (Throwable th) {
            LogHelper.LOG.forTag(tag).withCode(10723).withValue(th).log();
            this.loggingSdkListener.setListener(null);
            if (this.callback != null) {
                this.callback.setCurrentListener(null);
            }
            this.resultHolder.failWithError(ComponentType.ANONYMOUS_ACTIVATION.getCode(), ActivationErrorCode.ANONYMOUS_ACTIVATION_RUN_FAILED.code);
        }
    }
}

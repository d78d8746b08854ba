/*
 * Undoes an anonymous activation. revert() installs this object as the listener on the shared
 * LoggingSdkListener and posts a JSON body naming the user to the configured delete-user URL with
 * basic authentication. It then restarts the SDK through exit and init, reusing the client locale,
 * version and app name read just before the exit. While this object is installed, the connection
 * and information callbacks only log. The activation-begin and login-begin callbacks clear the
 * installed listener before handing the event to the base class.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.astchannel.AstHttpMethod;
import com.selrira.midapp.ast.api.astchannel.AstRequest;
import com.selrira.midapp.ast.api.astchannel.AstResponse;
import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationConfig;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ActivationReverter extends BaseActivationListener {
    private final AnonymousActivationConfig config;
    private final LoggingSdkListener loggingSdkListener;
    private final AstSdk sdk;
    private final String tag = LogHelper.tagFor(ActivationReverter.class);
    private String userName;

    /**
     * One delete call per instance: the body is built in the constructor and send() may be called
     * after that.
     */
    final class DeleteUserRequest {
        private byte[] body;
        private ActivationReverter owner = ActivationReverter.this;

        DeleteUserRequest(String userName) {
            // JSONObject.quote adds the quotes and escapes the name, so a user a"b becomes "a\"b"
            // inside the body. getBytes() uses the platform default charset.
            this.body = ("{    \"userId\": " + JSONObject.quote(userName) + "}").getBytes();
        }

        public final void send() {
            AstRequest.Builder builder = new AstRequest.Builder(this.owner.config.getDeleteUserUrl().toExternalForm());
            AstRequest.Builder authBuilder = builder.basicAuth(this.owner.config.getUsername(), this.owner.config.getPassword());
            // The timeout comes from the global SdkInformation settings, not from the
            // ParameterReader that AnonymousActivationTask uses.
            int serverBusyTimeout = SdkInformation.INSTANCE.getSettings().getServerBusyTimeout();
            // -1 means no timeout configured; fall back to 10
            authBuilder.timeout(serverBusyTimeout == -1 ? 10 : serverBusyTimeout);
            builder.httpMethod(AstHttpMethod.POST).transferData(this.body);
            builder.header(Arrays.asList("Content-Type: application/json"));
            AstRequest request = builder.build();
            // send works from the response that transfer returns, so the outcome is known before
            // revert() goes on to restart the SDK.
            AstResponse response = this.owner.sdk.getAstChannel().transfer(request);
            // A failed transfer is only logged. send throws nothing, and revert() still restarts
            // the SDK and returns OK.
            if (response.getStatus() != AstTransferStatus.OK) {
                LogHelper.LOG.forTag(this.owner.tag).withCode(10711).withText(response.toString()).log();
            }
        }
    }

    /**
     * The base listener is the logging listener's default one; userName is kept only to build the
     * delete request.
     */
    public ActivationReverter(AnonymousActivationConfig config, String userName, AstSdk sdk, LoggingSdkListener loggingSdkListener) {
        super(loggingSdkListener.getDefaultListener());
        this.sdk = sdk;
        this.config = config;
        this.loggingSdkListener = loggingSdkListener;
        this.userName = userName;
    }

    @Override
    public void onActivationBegin(AstDeviceType astDeviceType) {
        // Clears the listener that revert() installed before the base class handles the event, so
        // later events no longer route to this object.
        this.loggingSdkListener.setListener(null);
        super.onActivationBegin(astDeviceType);
    }

    @Override
    public void onDeviceConnection(AstDeviceType astDeviceType, AstConnectionState astConnectionState) {
        LogHelper.LOG.forTag(this.tag).withCode(10715).withValue(astConnectionState).log();
    }

    @Override
    public void onInformationAvailable(AstContextType astContextType, AstInformationKey astInformationKey, Object value) {
        LogHelper.LOG.forTag(this.tag).withCode(10713).withValue(astInformationKey).log();
    }

    @Override
    public void onLoginBegin(AstDeviceType astDeviceType, List<String> list) {
        // Same detach as onActivationBegin, for the login path.
        this.loggingSdkListener.setListener(null);
        super.onLoginBegin(astDeviceType, list);
    }

    @Override
    public void onServerConnection(AstDeviceType astDeviceType, AstConnectionState astConnectionState) {
        LogHelper.LOG.forTag(this.tag).withCode(10714).withValue(astConnectionState).log();
    }

    /**
     * Always returns OK; neither the delete request's status nor the restart's outcome changes the
     * return value.
     */
    public final AstStatus revert() {
        LogHelper.LOG.forTag(this.tag).withCode(10712).log();
        // The listener is installed before the request and the SDK restart, so callbacks raised by
        // them reach this object.
        this.loggingSdkListener.setListener(this);
        new DeleteUserRequest(this.userName).send();
        // The client information is read before exit(0) so that the same three values can be
        // passed to init.
        String locale = this.sdk.getInformation().getClientInformation().getLocale();
        byte[] version = this.sdk.getInformation().getClientInformation().getVersion();
        String appName = this.sdk.getInformation().getClientInformation().getAppName();
        this.sdk.exit(0);
        this.sdk.init(locale, version, appName);
        return AstStatus.OK;
    }
}

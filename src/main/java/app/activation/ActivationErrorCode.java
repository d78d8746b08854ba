package app.activation;

/**
 * Error codes of anonymous activation (component ANONYMOUS_ACTIVATION). The codes after
 * ANONYMOUS_ACTIVATION_AST_CHANNEL_STATE_NOT_OK are kept free: a failed transfer reports that code
 * plus the AstTransferStatus ordinal.
 */
public enum ActivationErrorCode {
    ANONYMOUS_ACTIVATION_CONFIG_NULL(1),
    ANONYMOUS_ACTIVATION_AST_CHANNEL_STATE_NOT_OK(10),
    ANONYMOUS_ACTIVATION_JSON_EXCEPTION(20),
    ANONYMOUS_ACTIVATION_JSON_EXCEPTION_USER_ID_NOT_FOUND(21),
    ANONYMOUS_ACTIVATION_JSON_EXCEPTION_ACTIVATION_CODE_NOT_FOUND(22),
    ANONYMOUS_ACTIVATION_FAILED(30),
    ANONYMOUS_ACTIVATION_LOGIN_FAILED(31),
    ANONYMOUS_ACTIVATION_ON_LOGIN_BEGIN_INVALID_PARAMETER(32),
    ANONYMOUS_ACTIVATION_RUN_FAILED(40);

    int code;

    ActivationErrorCode(int code) {
        this.code = code;
    }
}

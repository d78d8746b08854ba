/*
 * Re-exposes seven ErrorCode constants under this class's name, so code that reports to the
 * listener can refer to them here. Each field refers to the same object as the ErrorCode member of
 * the same name.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

/**
 * The error codes AstSdkImpl reports to the listener.
 */
public final class ReportCode {
    public static final ErrorCode ERROR_NATIVE_LIBRARY_NOT_EXIST = ErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST;
    public static final ErrorCode ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION = ErrorCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION;
    public static final ErrorCode PARAM_INVALID_WHITELIST_TYPE = ErrorCode.PARAM_INVALID_WHITELIST_TYPE;
    public static final ErrorCode PARAM_PROPERTY_TYPE_IS_NULL = ErrorCode.PARAM_PROPERTY_TYPE_IS_NULL;
    public static final ErrorCode PARAM_URL_IS_NULL = ErrorCode.PARAM_URL_IS_NULL;
    public static final ErrorCode READ_APP_CONFIG_FAILED = ErrorCode.READ_APP_CONFIG_FAILED;
    public static final ErrorCode WEBVIEW_INITIALIZE_FAILED = ErrorCode.WEBVIEW_INITIALIZE_FAILED;

    /**
     * The private constructor means the class is never instantiated; it only holds constants.
     */
    private ReportCode() {
    }
}

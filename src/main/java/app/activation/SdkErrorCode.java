/*
 * Exposes eleven values of the SDK's ErrorCode type as static constants of this package, one field
 * per value. Each field holds a reference to the SDK constant of the same name, not a copy, so a
 * comparison with == against that SDK value is true, and its numeric code is read the same way as
 * through the SDK type. Reading any field first initialises this class and, through it, the SDK's
 * ErrorCode type.
 */
package app.activation;

/**
 * Error codes of the web view and the hardened download (codes of the SDK's ErrorCode).
 */
public final class SdkErrorCode {
    /**
     * Seven ERROR_MID_VIEW_ values follow; their suffixes match Java exception names, but which
     * failure uses which code is decided where they are thrown.
     */
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_MID_VIEW_UNRECOVERABLE_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_MID_VIEW_UNRECOVERABLE_EXCEPTION;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_MID_VIEW_KEY_MANAGEMENT_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_MID_VIEW_KEY_MANAGEMENT_EXCEPTION;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_MID_VIEW_KEY_STORE_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_MID_VIEW_KEY_STORE_EXCEPTION;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_MID_VIEW_NO_SUCH_ALGORITHM_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_MID_VIEW_NO_SUCH_ALGORITHM_EXCEPTION;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_MID_VIEW_ILLEGAL_ARGUMENT_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_MID_VIEW_ILLEGAL_ARGUMENT_EXCEPTION;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_MID_VIEW_CLASS_NOT_FOUND_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_MID_VIEW_CLASS_NOT_FOUND_EXCEPTION;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_MID_VIEW_ILLEGAL_ACCESS_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_MID_VIEW_ILLEGAL_ACCESS_EXCEPTION;
    /**
     * The URL-format value and the three DOWNLOADER_ values stand alone like the rest; field order
     * has no effect.
     */
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_INVALID_URL_FORMAT = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_INVALID_URL_FORMAT;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode DOWNLOADER_URL_BLOCKED = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.DOWNLOADER_URL_BLOCKED;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode DOWNLOADER_SSL_UNTRUSTED = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.DOWNLOADER_SSL_UNTRUSTED;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode DOWNLOADER_UNHANDLED_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.DOWNLOADER_UNHANDLED_EXCEPTION;

    /**
     * No instances are made; only the static fields are used.
     */
    private SdkErrorCode() {
    }
}

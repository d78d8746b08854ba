/*
 * Gives this package thirteen short names for values of the SDK's ErrorCode type, one static field
 * per value, each holding that very SDK constant and not a copy, so a comparison with == against
 * the SDK value of the same name is true. Because this class shares the simple name ErrorCode,
 * every field spells out the SDK type in full. Callers read the numeric code through a field, as
 * CommandSender and MessageBuffer do with ERROR_BT_TRANSFER_DATA.code and
 * ERROR_BT_FRAME_INVALID.code to build an SdkException.
 */
package app.activation;

/**
 * Error codes of the hardware device (codes of the SDK's ErrorCode).
 */
public final class ErrorCode {
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode DEVICE_ERROR_GENERAL_EXCEPTION = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.DEVICE_ERROR_GENERAL_EXCEPTION;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode DEVICE_ERROR_SET_DEVICE_ENCODING = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.DEVICE_ERROR_SET_DEVICE_ENCODING;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_UNEXPECTED_COMMAND_STATE_UNINITIALIZED = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNINITIALIZED;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_UNEXPECTED_COMMAND_STATE_UNCONNECTED = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNCONNECTED;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL;
    /**
     * CommandSender.transmit throws with this code when the device answer is shorter than two
     * bytes or does not end with 90 00, and MessageBuffer.setPayload throws with it on a null
     * payload.
     */
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_BT_TRANSFER_DATA = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_BT_TRANSFER_DATA;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_BT_CONNECT_TO_SOCKET_FAILED = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode BT_GETCHALLENGE_COMMAND_FAILED = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.BT_GETCHALLENGE_COMMAND_FAILED;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_CRYPTOGUARD_INVALID_IV_LENGTH = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_CRYPTOGUARD_INVALID_IV_LENGTH;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_BT_ADAPTER_MISSING = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_BT_ADAPTER_MISSING;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_BT_ADAPTER_DISABLED = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_BT_ADAPTER_DISABLED;
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_BT_READ_TIMEOUT = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_BT_READ_TIMEOUT;
    /**
     * MessageBuffer.addPacket throws with this code for a null packet, one shorter than the three
     * header bytes, or one whose length byte differs from its count of data bytes.
     */
    public static final com.selrira.midapp.ast.sdk.sdkapi.ErrorCode ERROR_BT_FRAME_INVALID = com.selrira.midapp.ast.sdk.sdkapi.ErrorCode.ERROR_BT_FRAME_INVALID;

    /**
     * No instances are made; only the static fields are used.
     */
    private ErrorCode() {
    }
}

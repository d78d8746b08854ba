package com.selrira.midapp.ast.api.astchannel;

/**
 * Response to an AstRequest: the transfer status, the HTTP status code (0 if none was received)
 * and the received body.
 */
public final class AstResponse {
    private final AstTransferStatus status;
    private final int httpCode;
    private final byte[] receivedData;

    public AstResponse(AstTransferStatus status, int httpCode, byte[] receivedData) {
        this.status = status;
        this.httpCode = httpCode;
        this.receivedData = receivedData;
    }

    public AstTransferStatus getStatus() {
        return status;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public byte[] getReceivedData() {
        return receivedData;
    }

    @Override
    public String toString() {
        return status + " " + httpCode + " (" + (receivedData == null ? 0 : receivedData.length) + " bytes)";
    }
}

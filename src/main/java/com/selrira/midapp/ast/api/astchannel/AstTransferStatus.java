package com.selrira.midapp.ast.api.astchannel;

/**
 * Outcome of a transfer. Callers derive error codes from the ordinal, so the order is fixed.
 */
public enum AstTransferStatus {
    OK,
    SSL_ERROR,
    CONN_TIMEOUT,
    CONN_FAILED,
    /** the server answered with an HTTP status outside 2xx; AstResponse.getHttpCode tells which */
    HTTP_ERROR
}

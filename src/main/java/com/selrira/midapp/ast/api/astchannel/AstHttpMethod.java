package com.selrira.midapp.ast.api.astchannel;

/**
 * HTTP method of an AstRequest.
 */
public enum AstHttpMethod {
    GET,
    POST
}

package com.selrira.midapp.ast.api;

/**
 * Receives key storage events; passed to AstSdk.registerKeystorage.
 */
public interface AstKeystorageListener {
}

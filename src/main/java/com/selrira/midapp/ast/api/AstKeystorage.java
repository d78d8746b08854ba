package com.selrira.midapp.ast.api;

/**
 * Key storage functions, given by AstSdk.registerKeystorage.
 */
public interface AstKeystorage {
}

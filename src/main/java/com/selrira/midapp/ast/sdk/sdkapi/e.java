package com.selrira.midapp.ast.sdk.sdkapi;

/**
 * AstSdkImpl under its obfuscated name, as some classes name it for their log tag.
 */
public final class e {
    private e() {
    }
}

package com.selrira.midapp.ast.api.enums;

/**
 * Flags of a stored property, passed to AstSdk.doSetProperty as bits of an int (the same bits as
 * app.activation.StorageFlag).
 */
public final class AstPropertyFlags {
    /** the value is confidential */
    public static final int CONFIDENTIAL = 4;

    private AstPropertyFlags() {
    }
}

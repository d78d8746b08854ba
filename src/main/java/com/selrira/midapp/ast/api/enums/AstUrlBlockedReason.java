package com.selrira.midapp.ast.api.enums;

/**
 * Why a URL was blocked.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstUrlBlockedReason {
    WHITE_LIST_ERROR(0),
    CERTIFICATE_ERROR(1);

    private final int key;

    AstUrlBlockedReason(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstUrlBlockedReason find(int key) {
        for (AstUrlBlockedReason value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

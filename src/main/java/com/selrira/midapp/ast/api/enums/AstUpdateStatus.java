package com.selrira.midapp.ast.api.enums;

/**
 * Outcome of an update request.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstUpdateStatus {
    OK(0),
    INVALID_STATE(1),
    INVALID_DEVICE(2);

    private final int key;

    AstUpdateStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstUpdateStatus find(int key) {
        for (AstUpdateStatus value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

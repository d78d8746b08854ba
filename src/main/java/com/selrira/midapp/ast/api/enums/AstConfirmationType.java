package com.selrira.midapp.ast.api.enums;

/**
 * Whether a transaction needs the user's confirmation.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstConfirmationType {
    CONFIRMATION_REQUIRED(1);

    private final int key;

    AstConfirmationType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstConfirmationType find(int key) {
        for (AstConfirmationType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

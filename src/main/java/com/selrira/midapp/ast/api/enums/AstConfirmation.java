package com.selrira.midapp.ast.api.enums;

/**
 * The user's answer to a confirmation request.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstConfirmation {
    OK(0),
    CANCEL(1);

    private final int key;

    AstConfirmation(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstConfirmation find(int key) {
        for (AstConfirmation value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

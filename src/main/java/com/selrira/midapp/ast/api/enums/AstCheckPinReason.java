package com.selrira.midapp.ast.api.enums;

/**
 * Why the SDK asks for the transport PIN.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstCheckPinReason {
    TRANSPORT_PIN_REQUIRED(1);

    private final int key;

    AstCheckPinReason(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstCheckPinReason find(int key) {
        for (AstCheckPinReason value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

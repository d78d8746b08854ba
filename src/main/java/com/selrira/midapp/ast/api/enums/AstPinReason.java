package com.selrira.midapp.ast.api.enums;

/**
 * Why the SDK asks for the PIN.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstPinReason {
    TRANSACTION(1);

    private final int key;

    AstPinReason(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstPinReason find(int key) {
        for (AstPinReason value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

package com.selrira.midapp.ast.api.enums;

/**
 * Kind of a message to be displayed.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstMessageType {
    INFO(0);

    private final int key;

    AstMessageType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstMessageType find(int key) {
        for (AstMessageType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

package com.selrira.midapp.ast.api.enums;

/**
 * Connection state of the server or of a device.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstConnectionState {
    DISCONNECTED(0),
    CONNECTED(1);

    private final int key;

    AstConnectionState(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstConnectionState find(int key) {
        for (AstConnectionState value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

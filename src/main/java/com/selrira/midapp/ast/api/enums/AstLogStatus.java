package com.selrira.midapp.ast.api.enums;

/**
 * Level of a log message the SDK hands to the app.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstLogStatus {
    INFO(0),
    ERROR(1);

    private final int key;

    AstLogStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstLogStatus find(int key) {
        for (AstLogStatus value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

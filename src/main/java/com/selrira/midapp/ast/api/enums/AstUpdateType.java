package com.selrira.midapp.ast.api.enums;

/**
 * Kind of an available update.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstUpdateType {
    APP(0);

    private final int key;

    AstUpdateType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstUpdateType find(int key) {
        for (AstUpdateType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

package com.selrira.midapp.ast.api.enums;

/**
 * Context an information value belongs to.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstContextType {
    SYSTEM(0);

    private final int key;

    AstContextType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstContextType find(int key) {
        for (AstContextType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

package com.selrira.midapp.ast.api.enums;

/**
 * How an exported or imported identity is protected.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstKeyMode {
    WITH_INTEGRITY(0),
    WITHOUT_INTEGRITY(1);

    private final int key;

    AstKeyMode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstKeyMode find(int key) {
        for (AstKeyMode value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

package com.selrira.midapp.ast.api.enums;

/**
 * Owner of a stored property.
 * The native side passes each value as its key; findPropertyOwner turns a key back into the value.
 */
public enum AstPropertyOwner {
    OWNER_DEVICE(0);

    private final int key;

    AstPropertyOwner(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstPropertyOwner findPropertyOwner(int key) {
        for (AstPropertyOwner value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

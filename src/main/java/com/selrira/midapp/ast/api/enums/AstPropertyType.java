package com.selrira.midapp.ast.api.enums;

/**
 * Type of a property value.
 * The native side passes each value as its key; findPropertyType turns a key back into the value.
 */
public enum AstPropertyType {
    UTF8STRING(0);

    private final int key;

    AstPropertyType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstPropertyType findPropertyType(int key) {
        for (AstPropertyType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

package com.selrira.midapp.ast.api.enums;

/**
 * Direction of a property synchronisation.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstPropertySynchronizationDirection {
    TO_SERVER(0),
    FROM_SERVER(1);

    private final int key;

    AstPropertySynchronizationDirection(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstPropertySynchronizationDirection find(int key) {
        for (AstPropertySynchronizationDirection value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

package com.selrira.midapp.ast.api.enums;

/**
 * Device an SDK call or callback concerns: the virtual (software) device or the hardware token.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstDeviceType {
    VIRTUALDEVICE(0),
    MIDENTITY(1);

    private final int key;

    AstDeviceType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstDeviceType find(int key) {
        for (AstDeviceType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

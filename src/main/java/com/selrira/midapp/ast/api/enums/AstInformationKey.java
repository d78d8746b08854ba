package com.selrira.midapp.ast.api.enums;

/**
 * Kind of information the SDK makes available.
 * The native side passes each value as its key; find turns a key back into the value.
 */
public enum AstInformationKey {
    TENANT_ID(0),
    LOCAL_KS_DEVICE_NAME(1),
    DEVICE_SERIAL_NUMBER(2),
    DEVICE_HARDWARE_VERSION(3),
    UNSUPPORTED_HOST_DEVICE(4),
    SDK_VERSION(5),
    DEVICE_ID(6);

    private final int key;

    AstInformationKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstInformationKey find(int key) {
        for (AstInformationKey value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

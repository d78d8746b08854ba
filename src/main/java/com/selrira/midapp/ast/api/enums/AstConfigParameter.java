package com.selrira.midapp.ast.api.enums;

/**
 * App configuration parameter the SDK asks the listener for (AstSdkListener.getAppConfigParameter).
 * The native side passes each value as its key; findById turns a key back into the value.
 */
public enum AstConfigParameter {
    USE_DEVICE_NAME_SOFTWARE(0),
    USE_DEVICE_NAME_HARDWARE(1),
    WHITELIST(2),
    CONNECTION_RETRY_COUNTER(3),
    CONNECTION_RETRY_INTERVAL(4),
    SERVER_BUSY_TIMEOUT(5),
    CONFIG_BUNDLE(6),
    CERTIFICATE_POLICY(7),
    WEB_VIEW_ERROR_PAGE(8),
    ALLOWED_HOST_DEVICES(9),
    ALLOW_OFFLINE_PIN_VERIFICATION(10),
    WEB_VIEW_BASIC_AUTH(11),
    BLUETOOTH_DISABLE_TIMEOUT(12),
    LANGUAGE(13),
    BROWSER_ERROR_CODES(14),
    USER_CREDENTIALS_PATH(15);

    private final int key;

    AstConfigParameter(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The value with this key, or null for a key no value has.
     */
    public static AstConfigParameter findById(int key) {
        for (AstConfigParameter value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}

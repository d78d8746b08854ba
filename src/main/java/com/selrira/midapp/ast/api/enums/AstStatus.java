package com.selrira.midapp.ast.api.enums;

/**
 * Outcome of an SDK call or step. The native side passes each status as its key; find turns a key
 * back into the status.
 */
public enum AstStatus {
    OK(0),
    UPDATE_AVAILABLE(1),
    UPDATE_NECESSARY(2),
    APP_REGISTERED(3),
    REGISTER_APP(4),
    UNKNOWN_VERSION(5),
    NOT_REACHABLE(6),
    INVALID_PIN(7),
    INVALID_STATE(8),
    INVALID_PARAMETER(9),
    INTERNAL_ERROR(10),
    USER_CONFIRMATION_TIMEOUT(11),
    /** no PIN tries left */
    PIN_BLOCKED(12),
    /** the user cancelled */
    CANCELLED(13);

    private final int key;

    AstStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The status with this key, or null for a key no status has.
     */
    public static AstStatus find(int key) {
        for (AstStatus value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }

    /**
     * Like find, but a key no status has gives INTERNAL_ERROR, so results built from native
     * return codes always carry a status.
     */
    public static AstStatus findOrMiss(int key) {
        AstStatus status = find(key);
        return status != null ? status : INTERNAL_ERROR;
    }
}

/*
 * Defines storage flags whose integer values getValue returns. Most are single bits, but two
 * constants share 768, which is 256 plus 512.
 */
package app.activation;

public enum StorageFlag {
    NONE(0),
    VALUE_ENCRYPTED(2),
    CONFIDENTIAL(4),
    UNIQUE_TO_USER(8),
    READ_ONLY(32),
    SDK_CACHE_ONLY(256),
    SYNCHRONIZE_FROM_SDK(512),
    SYNCHRONIZE_FROM_SSMS(768),
    CACHE_POLICY_CACHE(768);

    private int value;

    StorageFlag(int i) {
        this.value = i;
    }

    public final int getValue() {
        return this.value;
    }
}

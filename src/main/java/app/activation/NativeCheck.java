package app.activation;

/**
 * Precondition of the native library checks (LibraryVerifier): the native core must be loaded
 * before its library file can be verified.
 */
public final class NativeCheck {
    private NativeCheck() {
    }

    public static void check() {
        if (!ClassNames.nativeLibraryLoaded) {
            throw new IllegalStateException("native core not loaded");
        }
    }
}

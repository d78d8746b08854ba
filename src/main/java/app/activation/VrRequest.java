package app.activation;

/**
 * Vendor request to the hardware device.
 */
enum VrRequest {
    /** a fresh challenge, which starts the secure channel */
    VR_GET_CHALLENGE(0x84);

    final int value;

    VrRequest(int value) {
        this.value = value;
    }
}

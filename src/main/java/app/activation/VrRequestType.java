package app.activation;

/**
 * Direction of a vendor request to the hardware device.
 */
enum VrRequestType {
    /** the device answers with data */
    SCSI_VR_REQUEST_IN(0xC0);

    final int value;

    VrRequestType(int value) {
        this.value = value;
    }
}

package app.activation;

/**
 * Kind of a message to the hardware device: data for the device's applet, or a control request
 * to the device itself. The value is the first byte of each packet.
 */
enum FrameType {
    DATA(0x00),
    CONTROL(0x01);

    final int value;

    FrameType(int value) {
        this.value = value;
    }
}

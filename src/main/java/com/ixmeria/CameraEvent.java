package com.ixmeria;

/**
 * Posted over EventBus between VMScanner, ScannerActivity and IxmeRia. Type 1 closes the scanner
 * (the object, if any, is the error text); type 2 carries a validated code line as its object.
 */
public class CameraEvent {
    private final int type;
    private final Object object;

    public CameraEvent(int type) {
        this(type, null);
    }

    public CameraEvent(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}

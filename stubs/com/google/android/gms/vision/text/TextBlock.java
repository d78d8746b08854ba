// Stand-in for com.google.android.gms.vision.text.TextBlock (Google Mobile Vision), which no
// registry serves: one recognised block of text and where it lies in the frame.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock {
    private final String value;
    private final Rect boundingBox;

    TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    /** The block's text, its lines separated by "\n". */
    public String getValue() {
        return value;
    }

    /** The block's place in the frame's bitmap, in pixels. */
    public Rect getBoundingBox() {
        return boundingBox;
    }
}

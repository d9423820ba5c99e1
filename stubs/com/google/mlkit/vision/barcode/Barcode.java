// Stand-in for ML Kit's Barcode (ML Kit's scanner is native code that does not run on the JVM):
// a barcode that BarcodeScanning's ZXing-backed scanner found, with its value and its box.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    private final String displayValue;
    private final Rect boundingBox;

    public Barcode(String displayValue, Rect boundingBox) {
        this.displayValue = displayValue;
        this.boundingBox = boundingBox;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}

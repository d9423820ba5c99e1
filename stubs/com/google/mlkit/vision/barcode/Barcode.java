// Stand-in for ML Kit's Barcode (ML Kit's scanner is native code that does not run on the JVM):
// a barcode that BarcodeScanning's ZXing-backed scanner found, with its value and its box.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    // ML Kit's numbers of the formats that the scanner stand-in decodes.
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;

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

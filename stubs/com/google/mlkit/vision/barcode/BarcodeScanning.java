// Stand-in for ML Kit's BarcodeScanning (ML Kit's scanner is native code that does not run on
// the JVM): the scanner hands the image's luminance on to ZXing, which decodes the barcodes of
// the chosen formats; boxes are given in the upright image, as ML Kit gives them.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int format : options.formats) formats.add(zxingFormat(format));
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return image -> scan(image, hints);
    }

    private static BarcodeFormat zxingFormat(int format) {
        switch (format) {
            case 32: return BarcodeFormat.EAN_13;
            case 64: return BarcodeFormat.EAN_8;
            case 512: return BarcodeFormat.UPC_A;
            case 1024: return BarcodeFormat.UPC_E;
            default: throw new IllegalArgumentException("Unsupported barcode format " + format);
        }
    }

    private static Task<List<Barcode>> scan(InputImage image, Map<DecodeHintType, Object> hints) {
        List<Barcode> barcodes = new ArrayList<>();
        try {
            MultiFormatReader reader = new MultiFormatReader();
            for (Result result : new GenericMultipleBarcodeReader(reader).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(luminance(image))), hints)) {
                barcodes.add(new Barcode(result.getText(), box(result.getResultPoints(), image)));
            }
        } catch (NotFoundException e) {
            // no barcode in the image
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(barcodes);
    }

    private static LuminanceSource luminance(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        }
        Image.Plane plane = image.getMediaImage().getPlanes()[0];
        ByteBuffer y = plane.getBuffer().duplicate();
        y.rewind();  // the whole plane, wherever its reader left it
        byte[] data = new byte[y.remaining()];
        y.get(data);
        return new PlanarYUVLuminanceSource(data, plane.getRowStride(), image.getHeight(), 0, 0,
                image.getWidth(), image.getHeight(), false);
    }

    /** The box around the result points, turned by the image's rotation into the upright image. */
    private static Rect box(ResultPoint[] points, InputImage image) {
        int w = image.getWidth(), h = image.getHeight();
        Rect box = null;
        for (ResultPoint p : points) {
            int x = (int) p.getX(), y = (int) p.getY();
            switch (image.getRotationDegrees()) {
                case 90: { int t = x; x = h - y; y = t; break; }
                case 180: { x = w - x; y = h - y; break; }
                case 270: { int t = x; x = y; y = w - t; break; }
                default: break;
            }
            if (box == null) box = new Rect(x, y, x, y);
            else box.union(x, y);
        }
        return box;
    }
}

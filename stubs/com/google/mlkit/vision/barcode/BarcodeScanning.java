// Stand-in for ML Kit's BarcodeScanning (ML Kit's scanner is native code that does not run on
// the JVM): the scanner turns the image's luminance upright by its rotation and hands it on to
// ZXing, which decodes the barcodes of the chosen formats; boxes are in the upright image, as ML
// Kit gives them.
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
            case Barcode.FORMAT_EAN_13: return BarcodeFormat.EAN_13;
            case Barcode.FORMAT_EAN_8: return BarcodeFormat.EAN_8;
            case Barcode.FORMAT_UPC_A: return BarcodeFormat.UPC_A;
            case Barcode.FORMAT_UPC_E: return BarcodeFormat.UPC_E;
            // Only these four formats are mapped, so getClient throws for any other, such as QR
            // Code or Code 128, which ML Kit scans.
            default: throw new IllegalArgumentException("Unsupported barcode format " + format);
        }
    }

    /**
     * Decoding runs on the calling thread, so the task comes back already complete, whereas ML
     * Kit's process returns at once and completes its task later.
     */
    private static Task<List<Barcode>> scan(InputImage image, Map<DecodeHintType, Object> hints) {
        List<Barcode> barcodes = new ArrayList<>();
        try {
            LuminanceSource upright = upright(image);
            MultiFormatReader reader = new MultiFormatReader();
            for (Result result : new GenericMultipleBarcodeReader(reader).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(upright)), hints)) {
                barcodes.add(new Barcode(result.getText(), box(result.getResultPoints())));
            }
        } catch (NotFoundException e) {
            // no barcode in the image
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(barcodes);
    }

    /** The image's luminance, turned by its rotation so that it stands upright. */
    private static LuminanceSource upright(InputImage image) {
        int w = image.getWidth(), h = image.getHeight(), stride = w;
        byte[] data;
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            data = new RGBLuminanceSource(w, h, pixels).getMatrix();
        } else {
            Image.Plane plane = image.getMediaImage().getPlanes()[0];
            ByteBuffer y = plane.getBuffer().duplicate();
            y.rewind();  // the whole plane, wherever its reader left it
            data = new byte[y.remaining()];
            y.get(data);
            stride = plane.getRowStride();
        }
        int rotation = image.getRotationDegrees();
        int uw = rotation % 180 == 0 ? w : h, uh = rotation % 180 == 0 ? h : w;
        byte[] turned = new byte[uw * uh];
        for (int uy = 0; uy < uh; uy++) {
            for (int ux = 0; ux < uw; ux++) {
                int x = ux, yy = uy;
                switch (rotation) {
                    case 90: x = uy; yy = h - 1 - ux; break;
                    case 180: x = w - 1 - ux; yy = h - 1 - uy; break;
                    case 270: x = w - 1 - uy; yy = ux; break;
                    default: break;
                }
                turned[uy * uw + ux] = data[yy * stride + x];
            }
        }
        return new PlanarYUVLuminanceSource(turned, uw, uh, 0, 0, uw, uh, false);
    }

    /** The box around the result points. */
    private static Rect box(ResultPoint[] points) {
        Rect box = null;
        for (ResultPoint p : points) {
            if (box == null) box = new Rect((int) p.getX(), (int) p.getY(), (int) p.getX(), (int) p.getY());
            else box.union((int) p.getX(), (int) p.getY());
        }
        return box;
    }
}

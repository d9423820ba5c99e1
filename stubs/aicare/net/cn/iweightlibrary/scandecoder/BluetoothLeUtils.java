// Stand-in for the aicare SDK's BluetoothLeUtils (a device SDK): prints manufacturer data as
// {id=hex bytes, ...}.
package aicare.net.cn.iweightlibrary.scandecoder;

import android.util.SparseArray;

public class BluetoothLeUtils {
    public static String toString(SparseArray<byte[]> array) {
        if (array == null) return "null";
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(array.keyAt(i)).append('=');
            for (byte b : array.valueAt(i)) out.append(String.format("%02X", b));
        }
        return out.append('}').toString();
    }
}

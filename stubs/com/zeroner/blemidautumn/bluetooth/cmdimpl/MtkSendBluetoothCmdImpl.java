// Stand-in for the zeroner watch SDK (not served): the command set of its MTK watches.
package com.zeroner.blemidautumn.bluetooth.cmdimpl;

import android.content.Context;
import android.util.SparseBooleanArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MtkSendBluetoothCmdImpl extends BaseSendBluetoothCmdImpl {
    private static MtkSendBluetoothCmdImpl instance;

    private MtkSendBluetoothCmdImpl(Context context) {
        super(context);
    }

    public static synchronized MtkSendBluetoothCmdImpl getInstance(Context context) {
        if (instance == null) instance = new MtkSendBluetoothCmdImpl(context.getApplicationContext());
        return instance;
    }

    /** The watch's switches (by slot) and display settings, in one command. */
    public byte[] setWristBandGestureAndLight(SparseBooleanArray flags, int startHour, int endHour, int language,
            int reserved1, int reserved2, int reserved3, int reserved4, int brightSeconds, int tempUnit, boolean enable) {
        JSONObject slots = new JSONObject();
        try {
            for (int i = 0; i < flags.size(); i++) slots.put(String.valueOf(flags.keyAt(i)), flags.valueAt(i));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return frame(SETTINGS, args("flags", slots, "startHour", startHour, "endHour", endHour, "language", language,
                "brightSeconds", brightSeconds, "tempUnit", tempUnit, "enable", enable));
    }
}

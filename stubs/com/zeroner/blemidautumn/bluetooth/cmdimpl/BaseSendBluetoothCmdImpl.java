// Stand-in for the zeroner watch SDK (not served): the commands the app sends to the watch. Each
// command is a frame of the stand-in's own: an operation byte, a two-byte length and its arguments
// as JSON text, read by the stand-in watch (StandInWatch). Methods that return the frame leave the
// writing to the caller; the others write it through BackgroundThreadManager.
package com.zeroner.blemidautumn.bluetooth.cmdimpl;

import android.content.Context;
import com.zeroner.blemidautumn.task.BackgroundThreadManager;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSendBluetoothCmdImpl {
    public static final int FIRMWARE = 1;
    public static final int HARDWARE_FEATURES = 2;
    public static final int DEVICE_STATE = 3;
    public static final int SET_TIME = 4;
    public static final int USER_PROFILE = 5;
    public static final int DAILY_SWITCH = 6;
    public static final int INDEX_TABLE = 7;
    public static final int DETAIL = 8;
    public static final int STOP_SYNC = 9;
    public static final int ALERT = 10;
    public static final int SETTINGS = 11;

    protected final Context context;

    protected BaseSendBluetoothCmdImpl(Context context) {
        this.context = context;
    }

    protected static byte[] frame(int op, JSONObject args) {
        byte[] body = args.toString().getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[body.length + 3];
        bytes[0] = (byte) op;
        bytes[1] = (byte) (body.length >> 8);
        bytes[2] = (byte) body.length;
        System.arraycopy(body, 0, bytes, 3, body.length);
        return bytes;
    }

    protected static JSONObject args(Object... keysAndValues) {
        JSONObject args = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return args;
    }

    private void write(byte[] bytes) {
        BackgroundThreadManager.getInstance().addWriteData(context, bytes);
    }

    public byte[] getFirmwareInformation() {
        return frame(FIRMWARE, args());
    }

    public byte[] getHardwareFeatures() {
        return frame(HARDWARE_FEATURES, args());
    }

    public byte[] getDeviceStateDate() {
        return frame(DEVICE_STATE, args());
    }

    public byte[] setTime() {
        return frame(SET_TIME, args("time", System.currentTimeMillis()));
    }

    public byte[] setUserProfile(int height, int weight, boolean gender, int age, int steps) {
        return frame(USER_PROFILE, args("height", height, "weight", weight, "gender", gender, "age", age, "steps", steps));
    }

    public void dailyHealthDataSwitch(boolean on) {
        write(frame(DAILY_SWITCH, args("on", on)));
    }

    public void getIndexTableAccordingType(int type) {
        write(frame(INDEX_TABLE, args("type", type)));
    }

    public void getDetailDataAsIndex(int year, int month, int day, int startIndex, int endIndex, int type) {
        write(frame(DETAIL, args("year", year, "month", month, "day", day, "start", startIndex, "end", endIndex, "type", type)));
    }

    public void stopSyncDetailData(int... types) {
        write(frame(STOP_SYNC, args()));
    }

    public void writeAlertFontLibrary(Context context, int type, String text) {
        write(frame(ALERT, args("type", type, "text", text)));
    }
}

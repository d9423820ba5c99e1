// Part of the device stand-ins (stubs/): the way input reaches a device stand-in, as the device
// itself would send it. The start's `device <stand-in> <event> [json]` and tests call send(); each
// device stand-in registers a handler under its name and delivers the input to the app's callbacks
// in its SDK's shapes.
package devices;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class DeviceInput {
    public interface Handler {
        /** Handles one event; the JSON text is the event's data (may be null). */
        void onInput(String event, String json) throws Exception;
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    /** Where the stand-ins show what reaches a device, one JSON line each; the start prints it with its output. */
    public static volatile Consumer<String> shown = line -> System.out.println(line);

    private DeviceInput() {
    }

    /** Shows what reached a device: {"device":..,"received":..,"data":..}. */
    public static void show(String device, String received, JsonElement data) {
        JsonObject line = new JsonObject();
        line.addProperty("device", device);
        line.addProperty("received", received);
        line.add("data", data);
        shown.accept(line.toString());
    }

    public static void register(String standIn, Handler handler) {
        HANDLERS.put(standIn, handler);
    }

    public static void send(String standIn, String event, String json) throws Exception {
        Handler handler = HANDLERS.get(standIn);
        if (handler == null) throw new IllegalArgumentException("no device stand-in named " + standIn);
        handler.onInput(event, json);
    }
}

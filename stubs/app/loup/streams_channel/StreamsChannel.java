// Stand-in for the Flutter package streams_channel (not served): every listen gets a new stream
// handler from the factory; cancel ends the newest open one.
package app.loup.streams_channel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import java.util.ArrayDeque;
import java.util.Deque;

public class StreamsChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public StreamsChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandlerFactory(final StreamHandlerFactory factory) {
        final Deque<EventChannel.StreamHandler> open = new ArrayDeque<>();
        new EventChannel(messenger, name).setStreamHandler(factory == null ? null : new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                EventChannel.StreamHandler handler = factory.create(arguments);
                open.push(handler);
                handler.onListen(arguments, events);
            }

            @Override
            public void onCancel(Object arguments) {
                EventChannel.StreamHandler handler = open.poll();
                if (handler != null) handler.onCancel(arguments);
            }
        });
    }

    public interface StreamHandlerFactory {
        EventChannel.StreamHandler create(Object arguments);
    }
}

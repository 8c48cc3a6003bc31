// Stand-in for the Flutter engine (io.flutter.*, not served): no Dart VM runs here. It holds the
// two ends of the platform <-> Dart link; a run or a test plays the Dart side through dartSide.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterEngine {
    private final Messenger platformSide = new Messenger();
    private final Messenger dartSide = new Messenger();

    public FlutterEngine(Context context) {
        platformSide.peer = dartSide;
        dartSide.peer = platformSide;
    }

    /** The messenger that the app's channels use. */
    public BinaryMessenger getDartExecutor() {
        return platformSide;
    }

    /** The Dart end of the link, which a run or a test plays. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    private static final class Messenger implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        Messenger peer;

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryMessageHandler handler = peer.handlers.get(channel);
            if (handler != null) {
                handler.onMessage(message, callback == null ? reply -> { } : callback);
            } else if (callback != null) {
                callback.reply(null);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}

// Stand-in for the Flutter engine's messenger (io.flutter.*, not served): one side of the
// platform <-> Dart link. Messages are handed over as objects, with no codec in between.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message to the handler that the other side set on this channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Receives the messages that the other side sends on this channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}

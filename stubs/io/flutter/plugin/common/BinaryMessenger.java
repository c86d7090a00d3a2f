// Stand-in for Flutter (outside code): the channel of byte messages between the platform side and Dart.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Lacks Flutter's send without a callback and its task-queue overloads.
 */
public interface BinaryMessenger {
    /** Sends a message on a channel; the callback gets the reply (null when nobody handles the channel). */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Handles the messages that arrive on a channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}

// Stand-in for Flutter (outside code): the engine's messenger between the platform and Dart. Dart runs in-process here: this end serves
// the platform (plugins), getDartSide() serves Dart (the example and tests play it); each end delivers to the handlers the other end set.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class DartMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final DartMessenger peer;

    public DartMessenger() {
        peer = new DartMessenger(this);
    }

    private DartMessenger(DartMessenger peer) {
        this.peer = peer;
    }

    public BinaryMessenger getDartSide() {
        return peer;
    }

    /** Delivers at once on the calling thread; a channel nobody handles, or a handler that throws, replies null. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        // Nothing here stops a handler from replying twice, and every reply reaches the callback;
        // Flutter's DartMessenger throws IllegalStateException on a second reply to the same
        // message.
        BinaryReply reply = answer -> {
            if (callback != null) {
                callback.reply(copy(answer));
            }
        };
        BinaryMessageHandler handler = peer.handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(copy(message), reply);
        } catch (RuntimeException ex) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", ex);
            reply.reply(null);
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

    /** Like the engine, takes the bytes before the buffer's position as the message. */
    private static ByteBuffer copy(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        byte[] bytes = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(bytes);
        return ByteBuffer.wrap(bytes);
    }
}

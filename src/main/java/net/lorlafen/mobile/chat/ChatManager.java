/*
 * Keeps one shared Socket.IO chat connection for the app. InstanceHolder.getInstance creates the
 * single ChatManager and calls initSocket, which builds the socket but does not connect it.
 * reconnectSocket attaches the event listeners and connects, and disconnectSocket reverses both
 * steps. joinRoom and sendMessage emit JSON payloads over the same socket. Only RECEIVE_MESSAGE_V2
 * reaches the MessageLogger; the other events are just logged. Every method that uses the socket
 * throws through Intrinsics if initSocket has not set it.
 */
package net.lorlafen.mobile.chat;

import android.util.Base64;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import kotlin.jvm.internal.Intrinsics;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import net.lorlafen.mobile.fragment.chat.MessageLogger;

public final class ChatManager {
    /**
     * Volatile because InstanceHolder reads it without holding a lock; the volatile write in
     * setInstance makes a fully initialised manager, socket included, visible to other threads.
     */
    private static volatile ChatManager instance;
    public static final InstanceHolder companion = new InstanceHolder(null);
    /**
     * Stays null until initSocket succeeds. Each use below checks for null first and fails with an
     * uninitialised-property error naming "mSocket" instead of a bare NullPointerException.
     */
    public Socket socket;
    /**
     * When null, V2 messages are logged but not delivered anywhere.
     */
    private MessageLogger listener;
    private final String tag = "ChatUtil";
    private final Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            Log.d(getTag(), "Socket is connected");
        }
    };
    private final Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            Log.d(ChatManager.this.getTag(), "Socket is disconnected!");
        }
    };
    /**
     * Runs on the socket's event thread and reads args[0] before anything else, so it expects at
     * least one argument. It hands the whole argument array to the logger, not just the first
     * element.
     */
    private final Emitter.Listener messageV2Listener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            StringBuilder sb = new StringBuilder();
            sb.append("Message received: ");
            sb.append(args[0].toString());

            Log.d(ChatManager.this.getTag(), sb.toString());

            // Read once into a local variable so the null check and the call use the same
            // listener, even if setListener runs on another thread in between.
            MessageLogger mlogger = ChatManager.this.getListener();

            if (mlogger != null) {
                Intrinsics.checkNotNullExpressionValue(args, "it");
                mlogger.log(args);
            }
        }
    };
    /**
     * The older event is only logged, and its payload never reaches the listener.
     */
    private final Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            StringBuilder sb = new StringBuilder();
            sb.append("Message received OLD : ");
            sb.append(args[0].toString());

            Log.d(ChatManager.this.getTag(), sb.toString());
        }
    };


    /**
     * Registered for both connect_error and connect_timeout, so the two failures produce the same
     * log line.
     */
    private final Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            StringBuilder sb = new StringBuilder();
            sb.append("Socker Error: ");
            sb.append(args[0].toString());
            Log.d(ChatManager.this.getTag(), sb.toString());
        }
    };

    public static final ChatManager getInstance() {
        return instance;
    }

    public static final void setInstance(ChatManager chatManager) {
        instance = chatManager;
    }

    /**
     * Disconnects first, then detaches each listener using the same object that reconnectSocket
     * attached, because off only removes a matching listener instance. This keeps each pair of
     * reconnect and disconnect calls balanced, so handlers are not stacked up across cycles.
     */
    public final void disconnectSocket() {
        Socket socket = this.socket;
        if (socket == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        socket.disconnect();

        Emitter connectEmitter = this.socket;
        if (connectEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }

        connectEmitter.off("connect", this.connectListener);

        Emitter disconnectEmitter = this.socket;
        if (disconnectEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        disconnectEmitter.off("disconnect", this.disconnectListener);

        Emitter errorEmitter = this.socket;
        if (errorEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        errorEmitter.off("connect_error", this.errorListener);

        Emitter timeoutEmitter = this.socket;
        if (timeoutEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        // The timeout event shares errorListener, so errorListener is removed under both event
        // names.
        timeoutEmitter.off("connect_timeout", this.errorListener);

        Emitter messageV2Emitter = this.socket;
        if (messageV2Emitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        messageV2Emitter.off("RECEIVE_MESSAGE_V2", this.messageV2Listener);

        Emitter messageEmitter = this.socket;
        if (messageEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }

        messageEmitter.off("RECEIVE_MESSAGE", this.messageListener);
    }

    /**
     * Attaches all listeners before calling connect so that early connect or error events are not
     * missed. Calling it twice without disconnectSocket in between attaches each handler a second
     * time. Returns the same socket instance it connected.
     */
    public final Socket reconnectSocket() {
        Emitter connectEmitter = this.socket;
        if (connectEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }

        connectEmitter.on("connect", this.connectListener);

        Emitter disconnectEmitter = this.socket;
        if (disconnectEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }

        disconnectEmitter.on("disconnect", this.disconnectListener);

        Emitter errorEmitter = this.socket;
        if (errorEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }

        errorEmitter.on("connect_error", this.errorListener);

        Emitter timeoutEmitter = this.socket;
        if (timeoutEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }

        timeoutEmitter.on("connect_timeout", this.errorListener);

        Emitter messageV2Emitter = this.socket;
        if (messageV2Emitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }

        messageV2Emitter.on("RECEIVE_MESSAGE_V2", this.messageV2Listener);

        Emitter messageEmitter = this.socket;
        if (messageEmitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        messageEmitter.on("RECEIVE_MESSAGE", this.messageListener);

        Socket socket = this.socket;
        if (socket == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        // connect returns at once; the listeners fire later as events arrive.
        socket.connect();

        Socket currentSocket = this.socket;
        if (currentSocket == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }

        return currentSocket;
    }

    public final MessageLogger getListener() {
        return this.listener;
    }

    public final String getTag() {
        return this.tag;
    }

    /**
     * Reconnection starts 1000 ms after a drop and backs off to at most 5000 ms, for up to 9999
     * attempts. If the URI cannot be parsed, the error is only logged and the socket field keeps
     * its earlier value, which is null on first use.
     */
    public final void initSocket() {
        try {
            IO.Options options = new IO.Options();
            options.reconnectionDelay = 1000L;
            options.reconnectionDelayMax = 5000L;
            options.reconnectionAttempts = 9999;
            this.socket = IO.socket("https://chat.messenger.example", options);
        } catch (URISyntaxException e) {
            Log.e("MainActivity", e.getReason());
        }
    }

    /**
     * Emits JOIN_ROOM with token, seq_no and channel_id. Null arguments are rejected before any
     * JSON is built, and put can throw JSONException.
     */
    public final void joinRoom(String token, String seqNo, String channelId) throws JSONException {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(seqNo, "seqNo");
        Intrinsics.checkNotNullParameter(channelId, "channelId");

        JSONObject params = new JSONObject();
        params.put("token", token);
        params.put("seq_no", seqNo);
        params.put("channel_id", channelId);

        Socket socket = this.socket;
        if (socket == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        socket.emit("JOIN_ROOM", params);
    }

    public final void setListener(MessageLogger messageLogger) {
        this.listener = messageLogger;
    }

    /**
     * The message text is sent as UTF-8 bytes encoded in Base64 under "msg", alongside the routing
     * fields. For example, "hi" becomes the bytes 0x68 0x69 and is sent as "aGk=".
     */
    public final void sendMessage(String token, String seqNo, String receiverNo, String channelId, String msg) throws JSONException {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(seqNo, "seqNo");
        Intrinsics.checkNotNullParameter(receiverNo, "receiverNo");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
        Intrinsics.checkNotNullParameter(msg, "msg");

        JSONObject params = new JSONObject();

        params.put("token", token);
        params.put("seq_no", seqNo);
        params.put("receiver_no", receiverNo);
        params.put("channel_id", channelId);

        byte[] bytes = msg.getBytes(kotlin.text.Charsets.UTF_8);

        Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
        // NO_WRAP keeps the encoded text on one line; Android's default Base64 flags would insert
        // line breaks into long messages.
        params.put("msg", Base64.encodeToString(bytes, Base64.NO_WRAP));

        Socket socket = this.socket;
        if (socket == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSocket");
        }
        socket.emit("SEND_MESSAGE_V2", params);
    }

    /**
     * Lazily creates the singleton using double-checked locking on the holder object.
     */
    public static final class InstanceHolder {
        private InstanceHolder() {
        }

        public InstanceHolder(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final ChatManager getInstance() {
            ChatManager localInstace = ChatManager.getInstance();
            // Fast path: once the instance exists, no lock is taken.
            if (localInstace == null) {
                synchronized (this) {
                    // Checked again inside the lock, so two threads that both saw null do not each
                    // create a manager.
                    localInstace = ChatManager.getInstance();

                    if (localInstace == null) {
                        localInstace = new ChatManager();
                        // The socket is built before the instance is published, so no caller ever
                        // receives a manager whose socket was never initialised.
                        localInstace.initSocket();

                        ChatManager.setInstance(localInstace);
                    }
                }
            }

            return localInstace;
        }
    }
}

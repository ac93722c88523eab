package net.lorlafen.mobile.chat;

import android.util.Base64;
import android.util.Log;

import c.b.a.g.a.e_2;

import f.u.d.g_2;

import java.net.URISyntaxException;

import net.lorlafen.mobile.fragment.chat.MessageLogger;

public final class ChatManager {
    private static volatile ChatManager instance;
    public static final InstanceHolder companion = new InstanceHolder(null);
    public e_2 socket;
    private MessageLogger listener;
    private final String tag = "ChatUtil";
    private final c.b.a.b.a_2.a_3 connectListener = new c.b.a.b.a_2.a_3() {
        @Override
        public final void a(Object... args) {
            Log.d(getTag(), "Socket is connected");
        }
    };
    private final c.b.a.b.a_2.a_3 disconnectListener = new c.b.a.b.a_2.a_3() {
        @Override
        public final void a(Object... args) {
            Log.d(ChatManager.this.getTag(), "Socket is disconnected!");
        }
    };
    private final c.b.a.b.a_2.a_3 messageV2Listener = new c.b.a.b.a_2.a_3() {
        @Override
        public final void a(Object... args) {
            StringBuilder sb = new StringBuilder();
            sb.append("Message received: ");
            sb.append(args[0].toString());

            Log.d(ChatManager.this.getTag(), sb.toString());

            MessageLogger mlogger = ChatManager.this.getListener();

            if (mlogger != null) {
                g_2.b(args, "it");
                mlogger.log(args);
            }
        }
    };
    private final c.b.a.b.a_2.a_3 messageListener = new c.b.a.b.a_2.a_3() {
        @Override
        public final void a(Object... args) {
            StringBuilder sb = new StringBuilder();
            sb.append("Message received OLD : ");
            sb.append(args[0].toString());

            Log.d(ChatManager.this.getTag(), sb.toString());
        }
    };


    private final c.b.a.b.a_2.a_3 errorListener = new c.b.a.b.a_2.a_3() {
        @Override
        public final void a(Object... args) {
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

    public final void registerListeners() {
        try {
            // keeps the checked exception of the catch below reachable
            if (false) {
                throw (j.a.b_2) null;
            }
            e_2 socket = this.socket;
            if (socket == null) {
                g_2.j("mSocket");
            }
            socket.B();

            c.b.a.b.a_2 connectEmitter = this.socket;
            if (connectEmitter == null) {
                g_2.j("mSocket");
            }

            connectEmitter.d("connect", this.connectListener);

            c.b.a.b.a_2 disconnectEmitter = this.socket;
            if (disconnectEmitter == null) {
                g_2.j("mSocket");
            }
            disconnectEmitter.d("disconnect", this.disconnectListener);

            c.b.a.b.a_2 errorEmitter = this.socket;
            if (errorEmitter == null) {
                g_2.j("mSocket");
            }
            errorEmitter.d("connect_error", this.errorListener);

            c.b.a.b.a_2 timeoutEmitter = this.socket;
            if (timeoutEmitter == null) {
                g_2.j("mSocket");
            }
            timeoutEmitter.d("connect_timeout", this.errorListener);

            c.b.a.b.a_2 messageV2Emitter = this.socket;
            if (messageV2Emitter == null) {
                g_2.j("mSocket");
            }
            messageV2Emitter.d("RECEIVE_MESSAGE_V2", this.messageV2Listener);

            c.b.a.b.a_2 messageEmitter = this.socket;
            if (messageEmitter == null) {
                g_2.j("mSocket");
            }

            messageEmitter.d("RECEIVE_MESSAGE", this.messageListener);
        } catch (j.a.b_2 e) {
            e.printStackTrace();
        }
    }

    public final e_2 reconnectSocket() {
        c.b.a.b.a_2 connectEmitter = this.socket;
        if (connectEmitter == null) {
            g_2.j("mSocket");
        }

        connectEmitter.e("connect", this.connectListener);

        c.b.a.b.a_2 disconnectEmitter = this.socket;
        if (disconnectEmitter == null) {
            g_2.j("mSocket");
        }

        disconnectEmitter.e("disconnect", this.disconnectListener);

        c.b.a.b.a_2 errorEmitter = this.socket;
        if (errorEmitter == null) {
            g_2.j("mSocket");
        }

        errorEmitter.e("connect_error", this.errorListener);

        c.b.a.b.a_2 timeoutEmitter = this.socket;
        if (timeoutEmitter == null) {
            g_2.j("mSocket");
        }

        timeoutEmitter.e("connect_timeout", this.errorListener);

        c.b.a.b.a_2 messageV2Emitter = this.socket;
        if (messageV2Emitter == null) {
            g_2.j("mSocket");
        }

        messageV2Emitter.e("RECEIVE_MESSAGE_V2", this.messageV2Listener);

        c.b.a.b.a_2 messageEmitter = this.socket;
        if (messageEmitter == null) {
            g_2.j("mSocket");
        }
        messageEmitter.e("RECEIVE_MESSAGE", this.messageListener);

        e_2 socket = this.socket;
        if (socket == null) {
            g_2.j("mSocket");
        }
        socket.z();

        e_2 currentSocket = this.socket;
        if (currentSocket == null) {
            g_2.j("mSocket");
        }

        return currentSocket;
    }

    public final MessageLogger getListener() {
        return this.listener;
    }

    public final String getTag() {
        return this.tag;
    }

    public final void initSocket() {
        try {
            c.b.a.g.a.b_2.a_2 options = new c.b.a.g.a.b_2.a_2();
            options.s = 1000L;
            options.t = 5000L;
            options.r = 9999;
            this.socket = c.b.a.g.a.b_2.a("https://chat.messenger.example", options);
        } catch (URISyntaxException e) {
            Log.e("MainActivity", e.getReason());
        }
    }

    public final void joinRoom(String token, String seqNo, String channelId) {
        g_2.c(token, "token");
        g_2.c(seqNo, "seqNo");
        g_2.c(channelId, "channelId");

        j.a.c_2 params = new j.a.c_2();
        params.D("token", token);
        params.D("seq_no", seqNo);
        params.D("channel_id", channelId);

        e_2 socket = this.socket;
        if (socket == null) {
            g_2.j("mSocket");
        }
        socket.a("JOIN_ROOM", params);
    }

    public final void setListener(MessageLogger messageLogger) {
        this.listener = messageLogger;
    }

    public final void sendMessage(String token, String seqNo, String receiverNo, String channelId, String msg) {
        g_2.c(token, "token");
        g_2.c(seqNo, "seqNo");
        g_2.c(receiverNo, "receiverNo");
        g_2.c(channelId, "channelId");
        g_2.c(msg, "msg");

        j.a.c_2 params = new j.a.c_2();

        params.D("token", token);
        params.D("seq_no", seqNo);
        params.D("receiver_no", receiverNo);
        params.D("channel_id", channelId);

        byte[] bytes = msg.getBytes(f.y.c_2.a);

        g_2.b(bytes, "(this as java.lang.String).getBytes(charset)");
        params.D("msg", Base64.encodeToString(bytes, 2));

        e_2 socket = this.socket;
        if (socket == null) {
            g_2.j("mSocket");
        }
        socket.a("SEND_MESSAGE_V2", params);
    }

    public static final class InstanceHolder {
        private InstanceHolder() {
        }

        public InstanceHolder(f.u.d.e_2 marker) {
            this();
        }

        public final ChatManager getInstance() {
            ChatManager localInstace = ChatManager.getInstance();
            if (localInstace == null) {
                synchronized (this) {
                    localInstace = ChatManager.getInstance();

                    if (localInstace == null) {
                        localInstace = new ChatManager();
                        localInstace.initSocket();

                        ChatManager.setInstance(localInstace);
                    }
                }
            }

            return localInstace;
        }
    }
}

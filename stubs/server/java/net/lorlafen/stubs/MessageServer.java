// Replacement of the lorlafen message server (HTTP API + socket.io chat) for the tests: serves the three /device/api/*.do calls of app.example and service.example over HTTPS on 127.0.0.1:443 and the chat socket.io of chat.messenger.example on 127.0.0.2:443, from in-memory users and channels loaded from stub-channels.json.
package net.lorlafen.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MessageServer {
    static final String HTTP_HOST = "127.0.0.1";
    static final String SOCKET_HOST = "127.0.0.2";
    static final int PORT = 443;
    static final int PAGE_SIZE = 20;

    static final String NEED_LOGIN = "로그인이 필요합니다.";
    static final String NO_CHANNEL = "존재하지 않는 채널입니다.";
    static final String NOT_MEMBER = "참여하지 않은 채널입니다.";
    static final String BAD_PAGE = "잘못된 페이지 요청입니다.";

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    // Shapes of stub-channels.json (filled by Gson).
    static final class User { String token; int userId; String name; }
    static final class Message { String text; int sender; int receiver; long date; }
    static final class Channel { int idx; String name; List<Integer> members; List<Message> messages; }
    static final class Data { List<User> users; List<Channel> channels; }

    /** A request that cannot be answered; its message goes back to the app. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        Refusal(String message) { super(message); }
    }

    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private HttpsServer httpServer;
    private ExecutorService httpExecutor;
    private SocketIOServer socketServer;

    private MessageServer(Data data) {
        for (User u : data.users) {
            usersByToken.put(u.token, u);
            usersById.put(u.userId, u);
        }
        for (Channel c : data.channels) {
            if (c.messages == null) c.messages = new ArrayList<>();
            c.messages.sort(Comparator.comparingLong(m -> m.date));
            for (Message m : c.messages) {
                if (m.receiver == 0) m.receiver = otherMember(c, m.sender).userId;
            }
            channels.put(c.idx, c);
        }
    }

    public static MessageServer start(String keyStorePath, String password) throws Exception {
        byte[] keyStore = Files.readAllBytes(Paths.get(keyStorePath));
        MessageServer server = new MessageServer(loadData());
        try {
            server.startHttp(keyStore, password);
            server.startSocket(keyStore, password);
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    public void stop() {
        if (httpServer != null) httpServer.stop(0);
        if (httpExecutor != null) httpExecutor.shutdownNow();
        if (socketServer != null) socketServer.stop();
        httpServer = null;
        httpExecutor = null;
        socketServer = null;
    }

    private static Data loadData() throws IOException {
        ClassLoader loader = MessageServer.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("stub-channels.json")) {
            if (in == null) throw new IOException("stub-channels.json not on the classpath");
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
    }

    // ---- HTTPS API -------------------------------------------------------------------------

    private void startHttp(byte[] keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(keyStore), password.toCharArray());
        // The JDK's own TLS, whatever providers Robolectric (Conscrypt) has put first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        initJdkTls(ssl);

        // The JDK's server socket channel already sets SO_REUSEADDR on Linux; the API has no switch for it.
        httpServer = HttpsServer.create(new InetSocketAddress(HTTP_HOST, PORT), 0);
        httpServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "message-stub-http");
            t.setDaemon(true);
            return t;
        });
        httpServer.setExecutor(httpExecutor);
        httpServer.createContext("/device/api/", this::handle);
        httpServer.start();
    }

    /**
     * Robolectric puts Conscrypt first among the JVM's security providers. The JDK's TLS (both servers) sets up its
     * named groups once per JVM, in a class initializer, with the first provider of "EC" parameters, and Conscrypt
     * rejects the binary curves among them (InvalidParameterException: unhandled field class ECFieldF2m), which
     * leaves SSLSessionImpl unusable for the rest of the run. Run that initializer with the JDK's own providers.
     */
    private static void initJdkTls(SSLContext ssl) {
        Provider first = Security.getProviders()[0];
        boolean foreign = !"SUN".equals(first.getName());
        if (foreign) Security.removeProvider(first.getName());
        try {
            ssl.createSSLEngine();
        } finally {
            if (foreign) Security.insertProviderAt(first, 1);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "{}");
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            User user = userFor(ex.getRequestHeaders().getFirst("Authorization"));
            switch (ex.getRequestURI().getPath()) {
                case "/device/api/getMessageList.do" -> reply(ex, 200, GSON.toJson(messageList(user)));
                case "/device/api/getMessageDetail.do" -> reply(ex, 200, GSON.toJson(messageDetail(user, form.get("n"))));
                case "/device/api/getMessageDetailList.do" ->
                        reply(ex, 200, GSON.toJson(messageDetailList(user, form.get("n"), form.get("p"))));
                default -> reply(ex, 404, "{}");
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private User userFor(String authorization) {
        String prefix = "OKTA_MOBILE ";
        if (authorization == null || !authorization.startsWith(prefix)) return null;
        return usersByToken.get(authorization.substring(prefix.length()).trim());
    }

    /** PageResult<MessageInfo>: the caller's channels. */
    private Map<String, Object> messageList(User user) {
        if (user == null) return pageResult(1, List.of(), NEED_LOGIN);
        List<Object> items = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.members.contains(user.userId)) items.add(messageInfo(c, user));
        }
        return pageResult(0, items, "");
    }

    /** ListResponse<MessageInfo>: one channel. */
    private Map<String, Object> messageDetail(User user, String channelId) {
        try {
            return obj("code", 0, "data", messageInfo(memberChannel(user, channelId), user), "message", "");
        } catch (Refusal e) {
            return obj("code", 1, "data", null, "message", e.getMessage());
        }
    }

    /** PageResult<PageRequest>: page 1 holds the newest PAGE_SIZE messages, each page oldest first. */
    private Map<String, Object> messageDetailList(User user, String channelId, String pageParam) {
        try {
            Channel c = memberChannel(user, channelId);
            int page = parseInt(pageParam, -1);
            if (page < 1) throw new Refusal(BAD_PAGE);
            List<Object> items = new ArrayList<>();
            synchronized (c) {
                int end = c.messages.size() - (page - 1) * PAGE_SIZE;
                for (int i = Math.max(0, end - PAGE_SIZE); i < end; i++) {
                    items.add(pageRequest(c, c.messages.get(i), page));
                }
            }
            return pageResult(0, items, "");
        } catch (Refusal e) {
            return pageResult(1, List.of(), e.getMessage());
        }
    }

    private Channel memberChannel(User user, String channelId) throws Refusal {
        if (user == null) throw new Refusal(NEED_LOGIN);
        Channel c = channels.get(parseInt(channelId, -1));
        if (c == null) throw new Refusal(NO_CHANNEL);
        if (!c.members.contains(user.userId)) throw new Refusal(NOT_MEMBER);
        return c;
    }

    private static Map<String, Object> pageResult(int count, List<?> items, String cursor) {
        return obj("count", count, "items", items, "cursor", cursor);
    }

    /** A JSON object from key, value, key, value, ... (keeps order, allows null values). */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    // The app's field names are misleading; the comments give what each one carries.
    private Map<String, Object> messageInfo(Channel c, User caller) {
        User other = otherMember(c, caller.userId);
        Long last;
        synchronized (c) {
            last = c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1).date;
        }
        return obj("unreadCount", c.idx,             // channel index
                "lastMessage", caller.token,         // chat token for JOIN_ROOM / SEND_MESSAGE_V2
                "timestamp", last,                   // last message time (ms) or null
                "roomName", c.name,
                "type", other.userId,                // receiver no
                "memberCount", c.members.size(),
                "receiverName", other.name,
                "receiverName2", other.name,
                "senderPhone", "", "avatarUrl", "", "nickname", "", "status", "N", "memo", "", "limit", 0);
    }

    private static Map<String, Object> pageRequest(Channel c, Message msg, int page) {
        return obj("sortKey", msg.text,              // message text
                "updatedAt", msg.date,               // regist date (ms)
                "totalCount", msg.sender,            // sender user id
                "pageCount", msg.receiver,           // receiver no
                "filterType", c.idx,                 // channel id
                "cursorTime", 0, "retryCount", 0, "skipCount", 0, "resultCount", 0,
                "pageNumber", page, "pageSize", PAGE_SIZE, "maxCount", 0);
    }

    /** The first member other than userId (the user itself in a channel of one). */
    private User otherMember(Channel c, int userId) {
        for (int id : c.members) {
            if (id != userId && usersById.containsKey(id)) return usersById.get(id);
        }
        return usersById.get(userId);
    }

    private static int parseInt(Object value, int fallback) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- socket.io chat --------------------------------------------------------------------

    private void startSocket(byte[] keyStore, String password) {
        Configuration config = new Configuration();
        config.setHostname(SOCKET_HOST);
        config.setPort(PORT);
        config.setKeyStore(new ByteArrayInputStream(keyStore));
        config.setKeyStorePassword(password);
        config.setKeyStoreFormat("PKCS12");
        config.getSocketConfig().setReuseAddress(true);
        socketServer = new SocketIOServer(config);
        // Acknowledged when the client asks, once handled (lets a test know its join or message is in).
        socketServer.addEventListener("JOIN_ROOM", Map.class, (client, data, ack) -> {
            joinRoom(client, data);
            if (ack.isAckRequested()) ack.sendAckData("OK");
        });
        socketServer.addEventListener("SEND_MESSAGE_V2", Map.class, (client, data, ack) -> {
            sendMessage(client, data);
            if (ack.isAckRequested()) ack.sendAckData("OK");
        });
        socketServer.start();
    }

    /** The channel named in the event, if its token is a member's; else null. */
    private Channel channelFor(Map<?, ?> data) {
        User user = usersByToken.get(String.valueOf(data.get("token")));
        Channel c = channels.get(parseInt(data.get("channel_id"), -1));
        return user != null && c != null && c.members.contains(user.userId) ? c : null;
    }

    private void joinRoom(SocketIOClient client, Map<?, ?> data) {
        Channel c = channelFor(data);
        if (c != null) client.joinRoom(String.valueOf(c.idx));
    }

    private void sendMessage(SocketIOClient client, Map<?, ?> data) {
        Channel c = channelFor(data);
        if (c == null || data.get("msg") == null) return;
        String msg = String.valueOf(data.get("msg"));
        String text;
        try {
            text = new String(Base64.getMimeDecoder().decode(msg), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return;
        }
        int sender = parseInt(data.get("seq_no"), usersByToken.get(String.valueOf(data.get("token"))).userId);
        Message stored = new Message();
        stored.text = text;
        stored.sender = sender;
        stored.receiver = parseInt(data.get("receiver_no"), otherMember(c, sender).userId);
        stored.date = System.currentTimeMillis();
        synchronized (c) {
            c.messages.add(stored);
        }
        Map<String, Object> out = obj("seq_no", stored.sender, "receiver_no", stored.receiver,
                "channel_id", c.idx, "msg", msg, "regist_date", stored.date);
        socketServer.getRoomOperations(String.valueOf(c.idx)).sendEvent("RECEIVE_MESSAGE_V2", client, out);
    }
}

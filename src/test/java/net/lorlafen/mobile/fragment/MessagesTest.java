/*
 * Robolectric tests of the message list and chat room screens against a stub socket.io server,
 * started once for the class and shared by every test. Member plays another user of a channel on
 * its own socket, joining the room and sending or receiving base64-encoded text. Replies come on
 * background threads, so the tests poll with waitFor, watch the MessageListFrag log to see when a
 * reload arrived, and idle the main looper. After each test the members' sockets and ChatManager's
 * shared socket are closed and the shared instance is cleared, so each test connects afresh.
 */
package net.lorlafen.mobile.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;
import net.lorlafen.mobile.TestScreens;
import net.lorlafen.mobile.chat.ChatManager;
import net.lorlafen.stubs.MessageServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Shared by all tests; a test that stops it must start it again.
     */
    private static MessageServer server;
    /**
     * Each Member adds its socket here so that closeSockets can close it.
     */
    private final List<Socket> sockets = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = MessageServer.start(System.getProperty("stub.keyStore"), "changeit");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeSockets() {
        sockets.forEach(Socket::close);
        // The ChatManager instance outlives the activity, so it is closed and cleared; otherwise
        // the next test would reuse its connection.
        if (ChatManager.getInstance() != null) {
            ChatManager.getInstance().socket.close();
            ChatManager.setInstance(null);
        }
    }

    @Test
    public void listShowsChannelsAndOpensTheTappedOne() throws Exception {
        MainActivity main = messages("stub-token-minji");
        // minji's token gives two channels, each row reading the channel name and the other
        // member; the list is also cached under DATA_MESSAGE_LIST.
        waitFor(() -> rows(main) == 2);
        assertEquals("민지-준호 · 이준호", row(main, 0));
        assertEquals("민지-소라 · 박소라", row(main, 1));
        assertTrue(prefs().getString("DATA_MESSAGE_LIST", "").contains("민지-소라"));

        MessageDetailFrag room = openRoom(main, 1);
        // Position 1 opens channel 502, which the room receives as an argument.
        assertEquals(502, room.getArguments().getInt("MESSAGE_CHANNEL_IDX"));
        // The room's details are in: from here only the list's reload logs from a background thread.
        waitFor(() -> room.getAdapter() != null && room.getDetail() != null);
        // The cache is removed so that the later wait for DATA_MESSAGE_LIST proves the reload
        // still saves the list after the screen was left.
        prefs().edit().remove("DATA_MESSAGE_LIST").commit();
        // The log count marks where the reload's own log entry will appear.
        int replies = ShadowLog.getLogsForTag("MessageListFrag").size();
        main.getOnBackPressedDispatcher().onBackPressed();
        navHost(main).executePendingTransactions();
        assertTrue(TestScreens.current(main) instanceof MessageListFrag);
        // On return the list shows its rows at once, before the reload's reply arrives.
        assertEquals(2, rows(main));
        assertEquals("민지-준호 · 이준호", row(main, 0));
        assertEquals("민지-소라 · 박소라", row(main, 1));

        // The list's reload arrives and, before it is handled, the user leaves the list.
        for (long end = System.currentTimeMillis() + 10_000; ShadowLog.getLogsForTag("MessageListFrag").size() == replies; ) {
            // Each pass sleeps 10 ms, and the test fails if 10 seconds pass without a new log
            // entry from the list.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        Thread.sleep(100); // it is posted to the main thread right after it is logged
        main.getOnBackPressedDispatcher().onBackPressed();
        navHost(main).executePendingTransactions();
        waitFor(() -> prefs().contains("DATA_MESSAGE_LIST"));
        assertTrue(TestScreens.current(main) instanceof MainFragment);
    }

    @Test
    public void listComesFromTheCacheAndAnErrorReplyShowsItsMessage() {
        // The first screen fills the cache; the second, with a token the server rejects, shows the
        // cached rows at once and then the server's error as a toast.
        MainActivity first = messages("stub-token-minji");
        waitFor(() -> rows(first) == 2);
        MainActivity again = messages("expired");
        assertEquals("민지-소라 · 박소라", row(again, 1));
        waitFor(() -> "로그인이 필요합니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chatRoomShowsSendsAndReceivesMessages() throws Exception {
        // junho is user 1002 in channel 501, the channel at position 0.
        Member junho = new Member("stub-token-junho", 1002, 501);
        MainActivity main = messages("stub-token-minji");
        MessageDetailFrag room = openRoom(main, 0);
        // The room is usable once it is ready, its details are in and the first page shows at
        // least four rows.
        waitFor(() -> room.getReady() && room.getDetail() != null && rows(main) >= 4);
        assertEquals("안녕하세요, 준호님.", row(main, 0));
        assertEquals("이준호: 네, 안녕하세요!", row(main, 1));

        EditText input = main.findViewById(R.id.inputText);
        input.setText("회의실은 3층입니다.");
        main.findViewById(R.id.btnSend).performClick();
        // The user's own message is added as the last row at once, with no sender prefix, and it
        // must also reach junho's socket.
        assertEquals("회의실은 3층입니다.", row(main, rows(main) - 1));
        assertEquals("회의실은 3층입니다.", junho.received.poll(10, SECONDS));
        input.setText("감사합니다.");
        // The keyboard's DONE action sends just as the button does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("감사합니다.", junho.received.poll(10, SECONDS));

        junho.say("곧 갈게요.");
        // A message from another member is shown as sender name, colon, then text.
        waitFor(() -> row(main, rows(main) - 1).equals("이준호: 곧 갈게요."));

        // Leaving the room saves its messages under the channel's key, removes the receive
        // listener and disconnects the shared socket.
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> prefs().getString("DATA_MESSAGE_DETAIL_LIST_501", "").contains("곧 갈게요."));
        Socket chat = ChatManager.getInstance().socket;
        assertFalse(chat.hasListeners("RECEIVE_MESSAGE_V2"));
        waitFor(() -> !chat.connected());
    }

    @Test
    public void scrollingToTheTopLoadsOlderPagesUntilTheLast() throws Exception {
        Member sora = new Member("stub-token-sora", 1003, 502);
        // Twenty messages sent before the room opens fill exactly its first page, with the oldest
        // at the top.
        for (int i = 1; i <= 20; i++) {
            sora.say("메시지 " + i);
        }
        MainActivity main = messages("stub-token-minji");
        openRoom(main, 1);
        waitFor(() -> rows(main) == 20);
        assertEquals("박소라: 메시지 1", row(main, 0));
        // Scrolling to the top loads the next older page, two rows here; a further scroll finds no
        // more pages and the list keeps 22 rows.
        list(main).setSelection(0);
        waitFor(() -> rows(main) == 22);
        assertEquals("소라님, 자료 받으셨나요?", row(main, 0));
        list(main).setSelection(0);
        waitFor(() -> "마지막 페이지입니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(22, rows(main));

        // Away from the room and back: it shows its first page again, once (page 2 may load above it by itself).
        main.findViewById(R.id.footer_message).performClick();
        navHost(main).executePendingTransactions();
        // Only log entries after this count are searched, so the reload on return is told apart
        // from earlier ones.
        int logged = ShadowLog.getLogsForTag("MessageListFrag").size();
        main.getOnBackPressedDispatcher().onBackPressed();
        navHost(main).executePendingTransactions();
        waitFor(() -> ShadowLog.getLogsForTag("MessageListFrag").stream().skip(logged).anyMatch(log -> log.msg.contains("메시지 1")));
        assertTrue(rows(main) <= 22);
        // The first page's 20 rows sit at the bottom; any rows above them are page 2, loaded on
        // its own.
        assertEquals("박소라: 메시지 1", row(main, rows(main) - 20));
    }

    @Test
    public void withTheServerDownTheKeptListOpensARoomThatCanBeLeft() throws Exception {
        // Fills the list cache while the server is running.
        waitFor(() -> rows(messages("stub-token-minji")) == 2);
        // Stops the shared server; the finally block starts it again, so later tests find it
        // running even if an assertion here fails.
        server.stop();
        try {
            int replies = ShadowLog.getLogsForTag("MessageListFrag").size();
            MainActivity main = messages("stub-token-minji");
            // Waits for the list's failed reply before reading the kept rows.
            waitFor(() -> ShadowLog.getLogsForTag("MessageListFrag").size() > replies);
            assertEquals("민지-준호 · 이준호", row(main, 0));
            openRoom(main, 0);
            waitFor(() -> ShadowToast.shownToastCount() == 2); // neither the first page nor the details came
            main.getOnBackPressedDispatcher().onBackPressed();
            navHost(main).executePendingTransactions();
            assertTrue(TestScreens.current(main) instanceof MessageListFrag);
        } finally {
            server = MessageServer.start(System.getProperty("stub.keyStore"), "changeit");
        }
    }

    @Test
    public void emptyTextOrSendingBeforeTheFirstPageSendsNothing() throws Exception {
        Member junho = new Member("stub-token-junho", 1002, 501);
        MainActivity main = messages("stub-token-minji");
        MessageDetailFrag room = openRoom(main, 0);
        EditText input = main.findViewById(R.id.inputText);
        input.setText("먼저 보냅니다.");
        main.findViewById(R.id.btnSend).performClick();
        // Sending before the first page arrives only shows this toast; junho receives nothing,
        // since the next message he gets is the later one.
        assertEquals("데이터를 업데이트 중입니다.", ShadowToast.getTextOfLatestToast());

        waitFor(() -> room.getReady() && room.getDetail() != null);
        int shown = rows(main);
        input.setText("");
        // Empty text adds no row and sends nothing.
        main.findViewById(R.id.btnSend).performClick();
        assertEquals(shown, rows(main));
        input.setText("이제 보냅니다.");
        main.findViewById(R.id.btnSend).performClick();
        assertEquals("이제 보냅니다.", junho.received.poll(10, SECONDS));
        assertEquals(shown + 1, rows(main));
    }

    /** Another member of a channel, on its own socket.io connection. */
    private final class Member {
        final Socket socket;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final JSONObject id;

        Member(String token, int userId, int channel) throws Exception {
            IO.Options options = new IO.Options();
            // forceNew makes socket.io open a separate connection for each member, rather than
            // sharing one for the same address.
            options.forceNew = true;
            socket = IO.socket("https://chat.messenger.example", options);
            sockets.add(socket);
            // Incoming text arrives base64-encoded in msg and is queued after decoding as UTF-8.
            socket.on("RECEIVE_MESSAGE_V2", args -> received.add(
                    new String(Base64.getDecoder().decode(((JSONObject) args[0]).optString("msg")), UTF_8)));
            socket.connect();
            // The same identity is sent when joining and is copied into every message.
            id = new JSONObject().put("token", token).put("seq_no", userId).put("channel_id", channel);
            emit("JOIN_ROOM", id);
        }

        void say(String text) throws Exception {
            // Copied through toString so that adding msg leaves id unchanged.
            emit("SEND_MESSAGE_V2", new JSONObject(id.toString())
                    .put("msg", Base64.getEncoder().encodeToString(text.getBytes(UTF_8))));
        }

        /** Emits and waits for the server's acknowledgement. */
        void emit(String event, JSONObject data) throws Exception {
            // The server's acknowledgement releases the latch; if none comes within 10 seconds,
            // the assertion fails.
            CountDownLatch done = new CountDownLatch(1);
            socket.emit(event, data, (Ack) args -> done.countDown());
            assertTrue(done.await(10, SECONDS));
        }
    }

    private static MainActivity messages(String token) {
        // The token and logged-in user are stored before the home screen opens; then the message
        // tab is tapped and the main looper idled.
        prefs().edit().putString("TOKEN", token).putString("LOGIN_USER_INFO", "{\"userId\":\"1001\"}").commit();
        MainActivity main = TestScreens.home(null);
        main.findViewById(R.id.footer_message).performClick();
        idle();
        return main;
    }

    /** Taps a channel and starts the chat room, before any of its replies are handled. */
    private static MessageDetailFrag openRoom(MainActivity main, int position) {
        waitFor(() -> rows(main) > position);
        // The item click passes a null view and uses the position as the id.
        list(main).performItemClick(null, position, position);
        navHost(main).executePendingTransactions();
        return (MessageDetailFrag) TestScreens.current(main);
    }

    private static FragmentManager navHost(MainActivity main) {
        // Screens live in the navigation host fragment's child manager, so transactions are
        // executed there.
        return main.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager();
    }

    private static ListView list(MainActivity main) {
        return TestScreens.current(main).requireView().findViewById(R.id.messageList);
    }

    private static int rows(MainActivity main) {
        ListView list = list(main);
        // Zero while the list view or its adapter is missing, so waitFor can poll before anything
        // has loaded.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String row(MainActivity main, int position) {
        ListView list = list(main);
        // Builds the row's view from the adapter and reads its text, taking the row to be a
        // TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("OKTA_MOBILE", 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        TestScreens.waitFor(condition);
    }
}

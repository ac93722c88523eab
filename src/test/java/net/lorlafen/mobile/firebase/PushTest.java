/*
 * Tests the Firebase messaging service. A notification message stores PUSH_TYPE and PUSH_TYPE_DATA
 * and posts a notification whose tap opens MainActivity with those extras. The channel vibrates
 * only once ALERT_VIBRATE is "Y". PUSH_CLEAR and data-only messages post nothing. A new token is
 * stored as PUSH_TOKEN and reaches the page through getPushToken.
 */
package net.lorlafen.mobile.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.TestScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("OKTA_MOBILE", 0);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The "gcm.n.e" and "gcm.notification.body" keys make the Firebase library read the bundle as
     * a notification with that body. Without them the message carries data only.
     */
    private static RemoteMessage message(String pushType, boolean withNotification) {
        Bundle bundle = new Bundle();
        bundle.putString("PUSH_TYPE", pushType);
        bundle.putString("PUSH_TYPE_DATA", "77");
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.body", "새 소식");
        }
        return new RemoteMessage(bundle);
    }

    private static void deliver(RemoteMessage message) {
        // A fresh service is created for each delivery, so no state carries over between messages
        // except the preferences.
        Robolectric.buildService(OktaFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }

    @Test
    public void notificationMessageIsStoredAndPostedWithTapIntoHome() {
        deliver(message("NOTICE", true));

        assertEquals("NOTICE", prefs.getString("PUSH_TYPE", null));
        assertEquals("77", prefs.getString("PUSH_TYPE_DATA", null));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // Without ALERT_VIBRATE, the channel the notification uses does not vibrate.
        assertFalse(notifications.getNotificationChannel(posted.getChannelId()).shouldVibrate());
        assertEquals("새 소식", shadowOf(posted).getContentText());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("NOTICE", tap.getStringExtra("PUSH_TYPE"));
        assertEquals("77", tap.getStringExtra("PUSH_TYPE_DATA"));

        // After ALERT_VIBRATE is set to "Y", the next message's channel vibrates. The assertion
        // relies on get(0) returning the newest posting.
        prefs.edit().putString("ALERT_VIBRATE", "Y").commit();
        deliver(message("NOTICE", true));
        posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("okta_mobile_channel", posted.getChannelId());
        assertTrue(notifications.getNotificationChannel(posted.getChannelId()).shouldVibrate());
    }

    @Test
    public void clearAndDataOnlyMessagesPostNothing() {
        // Neither a PUSH_CLEAR message nor a message without the notification keys may leave a
        // notification behind.
        deliver(message("PUSH_CLEAR", true));
        deliver(message("NOTICE", false));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        // onNewToken is called directly, and the page then gets the token from the preferences.
        Robolectric.buildService(OktaFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", prefs.getString("PUSH_TOKEN", null));

        WebView webView = TestScreens.page(TestScreens.home("https://app.example/index.do"));
        TestScreens.call(webView, "getPushToken");
        assertEquals("javascript:window.oktaMobile.setPushToken('fcm-token-1');", TestScreens.lastUrl(webView));
    }
}

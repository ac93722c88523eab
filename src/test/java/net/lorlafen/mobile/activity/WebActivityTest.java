/*
 * Tests WebActivity's "oktaApp" bridge. They cover preference storage and its javascript: replies,
 * device queries, cookie clearing, and navigation calls that start other screens or apps or finish
 * the activity. Each reply is read as the WebView's last loaded URL, and each started screen is
 * read from the activity's started-activity queue.
 */
package net.lorlafen.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Method;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;
import net.lorlafen.mobile.TestScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own WebActivity already
     * past Dexter's permission start.
     */
    private WebActivity web = TestScreens.web("https://app.example/mobile/page.do");
    private WebView view = web.findViewById(R.id.webView);

    /** Calls a method of the page's oktaApp object with String arguments. */
    private void call(String name, String... args) throws Exception {
        Object app = shadowOf(view).getJavascriptInterface("oktaApp");
        for (Method m : app.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.invoke(app, (Object[]) args);
            }
        }
    }

    private String page() {
        return TestScreens.lastUrl(view);
    }

    @Test
    public void dataAndDeviceCalls() throws Exception {
        assertEquals("https://app.example/mobile/page.do", page());
        SharedPreferences prefs = web.getSharedPreferences("OKTA_MOBILE", 0);
        call("saveData", "k", "say \"hi\"");
        assertEquals("say \"hi\"", prefs.getString("k", null));
        call("loadDate", "k");
        // The reply escapes the stored quotes so the JavaScript string literal stays intact.
        assertEquals("javascript:window.oktaMobile.setDeviceData(\"say \\\"hi\\\"\");", page());
        call("removeData", "k");
        assertFalse(prefs.contains("k"));

        // The token is stored directly, so getPushToken only reads what is already in the
        // preferences.
        prefs.edit().putString("PUSH_TOKEN", "tok1").commit();
        call("getPushToken");
        assertEquals("javascript:window.oktaMobile.setPushToken('tok1');", page());
        call("getVersion");
        assertEquals("javascript:window.oktaMobile.setDeviceVersion('ANDROID', '0.2.50');", page());
        call("isDevice");
        assertEquals("javascript:window.oktaMobile.isDevice(true);", page());
        call("isEbiz");
        assertEquals("javascript:window.oktaMobile.setIsEbiz(false);", page());

        CookieManager.getInstance().setCookie("https://app.example", "s=1");
        call("clearCookie");
        assertNull(CookieManager.getInstance().getCookie("https://app.example"));
    }

    @Test
    public void navigationCalls() throws Exception {
        web.getSharedPreferences("OKTA_MOBILE", 0).edit().putString("SERVICE_DOMAIN", "https://service.example").commit();
        // A path starting with "/" is prefixed with SERVICE_DOMAIN, while an absolute URL is
        // passed on as it is.
        call("pushView", "/mobile/a.do");
        assertEquals("https://service.example/mobile/a.do", next(WebActivity.class).getStringExtra("initUrl"));
        call("pushView", "https://app.example/b.do");
        assertEquals("https://app.example/b.do", next(WebActivity.class).getStringExtra("initUrl"));

        call("goHome");
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking checks that both flags are set without requiring any other flag to be absent.
        assertEquals(flags, next(MainActivity.class).getFlags() & flags);

        // Registers a launcher activity so a launch intent for the package resolves.
        TestScreens.install("com.other.app");
        call("openUrl", "com.other.app");
        assertEquals("com.other.app", next(null).getComponent().getPackageName());
        call("openUrl", "https://app.example/x");
        Intent view = next(null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/x", view.getDataString());

        call("popView");
        assertTrue(web.isFinishing());
    }

    /**
     * Takes the next started activity and checks its class unless screen is null.
     */
    private Intent next(Class<?> screen) {
        Intent intent = shadowOf(web).getNextStartedActivity();
        if (screen != null) {
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }
}

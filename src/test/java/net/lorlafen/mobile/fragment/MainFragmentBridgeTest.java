/*
 * Robolectric tests of the home screen's page bridge. The page's calls are made by method name
 * through TestScreens.call, and each effect is checked where it lands: the javascript: URL loaded
 * back into the page, the app's shared preferences, the toolbar and footer views, badge broadcasts
 * and notifications, cookies, or the activities started. One test also covers which start page a
 * new screen loads from the TARGET_URL and INIT_URL preferences.
 */
package net.lorlafen.mobile.fragment;

import static net.lorlafen.mobile.TestScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import java.util.List;
import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentBridgeTest {
    /**
     * Every answer to the page is a javascript: URL calling a function on this object, and the
     * tests compare it in full with lastUrl.
     */
    private static final String JS = "javascript:window.oktaMobile.";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests put the start URLs, push token and page data into this
        // same file.
        return app().getSharedPreferences("OKTA_MOBILE", 0);
    }

    private static Intent next() {
        // Each call takes the next started activity off the queue, so the checks must read
        // activities in the order they were started.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void startPageIsTargetUrlPreferenceOnceThenInitUrlMarkedHome() {
        // With both keys set, the first screen loads TARGET_URL without selecting the home tab;
        // the second finds it used up, loads INIT_URL and selects home.
        prefs().edit().putString("INIT_URL", "https://app.example/init")
                .putString("TARGET_URL", "https://app.example/push").commit();
        MainActivity main = started(null);
        assertEquals("https://app.example/push", lastUrl(page(main)));
        assertFalse(main.findViewById(R.id.footer_home).isSelected());
        main = started(null);
        assertEquals("https://app.example/init", lastUrl(page(main)));
        assertTrue(main.findViewById(R.id.footer_home).isSelected());
    }

    @Test
    public void deviceDataCallsKeepDataAndAnswerThePage() throws Exception {
        WebView web = page(home("https://app.example/home"));
        // The apostrophe and newline show how the answer is escaped: the newline comes back as \n
        // inside a double-quoted string, and the apostrophe comes back as it was.
        call(web, "saveData", "k", "it's\nv1");
        call(web, "loadData", "k");
        assertEquals(JS + "loadData(\"k\", \"it's\\nv1\");", lastUrl(web));
        call(web, "removeData", "k");
        call(web, "loadData", "k");
        // A removed key answers an empty string.
        assertEquals(JS + "loadData(\"k\", \"\");", lastUrl(web));
        prefs().edit().putString("PUSH_TOKEN", "t1").commit();
        call(web, "getPushToken");
        assertEquals(JS + "setPushToken('t1');", lastUrl(web));
        call(web, "getVersion");
        assertEquals(JS + "setDeviceVersion('ANDROID', '0.2.50');", lastUrl(web));
        call(web, "isEbiz");
        call(web, "isDevice"); // only tells an event listener; the home screen sets none
        assertEquals(JS + "setIsEbiz(false);", lastUrl(web));
        CookieManager.getInstance().setCookie("https://app.example", "sid=1");
        // clearCookie removes the cookie set for the page's host, so getCookie gives null.
        call(web, "clearCookie");
        assertNull(CookieManager.getInstance().getCookie("https://app.example"));
    }

    @Test
    public void screenControlsChangeToolbarFooterButtonAndBadge() throws Exception {
        ResolveInfo launcher = new ResolveInfo(); // a launcher that takes ShortcutBadger's broadcast
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.launcher";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // One posted notification: setBadge with a positive count keeps it, and setBadge(0) clears
        // it.
        notifications.notify(1, new Notification());
        MainActivity main = home("https://app.example/home");
        WebView web = page(main);
        call(web, "setToolbar", "1", "Notice");
        assertEquals("Notice", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        // 200 selects the message tab, and setBadgeDetail takes the same code as a string to pick
        // badge_message.
        call(web, "setFooterMenu", 200);
        assertTrue(main.findViewById(R.id.footer_message).isSelected());
        assertFalse(main.findViewById(R.id.footer_home).isSelected());
        call(web, "setBadgeDetail", "200", "3");
        assertEquals("3", ((TextView) main.findViewById(R.id.badge_message)).getText().toString());
        call(web, "hideFooterMenu", true);
        assertEquals(View.GONE, main.findViewById(R.id.footer).getVisibility());

        View button = main.findViewById(R.id.btn_action);
        // A non-empty label shows the button, whose click answers the page with its id; an empty
        // label hides the button.
        call(web, "setCustomActionButton", "Edit", "E1");
        assertTrue(button.performClick());
        assertEquals(JS + "setCustomActionButton(\"E1\");", lastUrl(web));
        call(web, "setCustomActionButton", "", "E1");
        assertEquals(View.GONE, button.getVisibility());

        // The list is fetched once and read after each setBadge, so the newest badge broadcast is
        // its last element; -1 would mean badge_count is missing.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        call(web, "setBadge", 5);
        assertEquals(5, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
        assertEquals(1, shadowOf(notifications).size());
        call(web, "setBadge", 0);
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Adds an activity named pkg.Main with the given filter, so intents that match it resolve to
     * that package.
     */
    private static void install(String pkg, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void pageNavigationOpensAndClosesScreensAndApps() throws Exception {
        MainActivity main = home("https://app.example/home");
        WebView web = page(main);
        // pushView opens a further MainActivity, which receives the address as its targetUrl
        // extra.
        call(web, "pushView", "https://app.example/next");
        Intent next = next();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://app.example/next", next.getStringExtra("targetUrl"));
        call(web, "goHome");
        next = next();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        int cleared = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // The mask checks that both flags are set, whatever other flags the intent has.
        assertEquals(cleared, next.getFlags() & cleared);

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.other", launcher);
        // A package name that has a launcher activity opens that app.
        call(web, "openUrl", "com.other");
        assertEquals("com.other.Main", next().getComponent().getClassName());
        // An address is opened as a view intent that carries it as data.
        call(web, "openUrl", "https://app.example/page");
        assertEquals("https://app.example/page", next().getDataString());
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        install("com.store", market);
        shadowOf(app()).checkActivities(true); // "com.absent" is no viewable address
        call(web, "openUrl", "com.absent");
        // With no launcher activity for the package, the app falls back to the store page, which
        // com.store's market filter can take.
        assertEquals("market://details?id=com.absent", next().getDataString());

        call(web, "popView");
        // popView finishes the current screen.
        assertTrue(main.isFinishing());
    }
}

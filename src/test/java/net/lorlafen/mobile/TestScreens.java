package net.lorlafen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import net.lorlafen.mobile.activity.WebActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Launches the app's screens as the system does and waits for what they do on other threads. */
public final class TestScreens {
    private TestScreens() {
    }

    /**
     * Runs the full lifecycle up to a resumed, visible screen.
     */
    public static MainActivity home(String targetUrl) {
        return homeController(targetUrl).setup().get();
    }

    /** The home screen created and started, before its page's onStart() call replaces the loaded URL. */
    public static MainActivity started(String targetUrl) {
        return homeController(targetUrl).create().start().get();
    }

    private static ActivityController<MainActivity> homeController(String targetUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null targetUrl leaves the extra out, so the home screen uses its own default page.
        if (targetUrl != null) {
            intent.putExtra("targetUrl", targetUrl);
        }
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    public static String lastUrl(android.webkit.WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    public static android.webkit.WebView page(MainActivity main) {
        return ((net.lorlafen.mobile.fragment.MainFragment) current(main)).webview;
    }

    /** Calls method `name` of the page's "oktaApp" bridge object, as the page does. */
    public static void call(android.webkit.WebView webView, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("oktaApp");
        // The first public method with this name and argument count wins, so overloads with equal
        // counts are ambiguous. Argument types must match, or invoke throws.
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.invoke(bridge, args);
                return;
            }
        }
        // A renamed or removed bridge method fails the test here.
        throw new AssertionError("no oktaApp." + name);
    }

    /**
     * The activity's primary navigation fragment is the host. Its child's primary navigation
     * fragment is the shown page. Either being absent throws NullPointerException.
     */
    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    public static void waitFor(BooleanSupplier condition) {
        // 10 s deadline. Each round advances the main looper 50 ms and sleeps 20 ms of real time,
        // so other threads can post.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** WebActivity showing initUrl, past the permission screen Dexter starts from onCreate. */
    public static WebActivity web(String initUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        WebActivity web = Robolectric.buildActivity(
                WebActivity.class, intent.putExtra("initUrl", initUrl)).setup().get();
        // Clears everything started so far, so the next started activity is whatever the test
        // triggers.
        shadowOf(web).clearNextStartedActivities();
        return web;
    }

    /** Installs a package with a launcher activity. */
    public static void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // An existing entry is kept. The MAIN/LAUNCHER filter lets a launcher query for pkg find
        // the activity.
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, filter);
    }
}

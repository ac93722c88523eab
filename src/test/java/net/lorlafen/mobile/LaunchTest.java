/*
 * Robolectric tests of app launch. They check that the splash screen saves push extras to the
 * "OKTA_MOBILE" preferences, starts MainActivity and finishes itself. They also check that the
 * home screen shows MainFragment with the given target URL, and that the footer home item swaps in
 * a fragment for the stored INIT_URL.
 */
package net.lorlafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import net.lorlafen.mobile.activity.SplashActivity;
import net.lorlafen.mobile.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashStoresPushExtrasAndOpensHome() {
        // The extras have the shape of a notification tap, which PushTest shows carries PUSH_TYPE
        // and PUSH_TYPE_DATA.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("PUSH_TYPE", "NOTICE").putExtra("PUSH_TYPE_DATA", "42");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        SharedPreferences prefs = splash.getSharedPreferences("OKTA_MOBILE", 0);
        assertEquals("NOTICE", prefs.getString("PUSH_TYPE", null));
        assertEquals("42", prefs.getString("PUSH_TYPE_DATA", null));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeShowsMainFragmentWithTargetUrl() {
        // The screen is only created and started, so the last loaded URL is still the target URL.
        MainActivity main = TestScreens.started("https://app.example/mobile/notice.do");
        Fragment shown = TestScreens.current(main);
        assertTrue(shown instanceof MainFragment);
        assertEquals("https://app.example/mobile/notice.do", shadowOf(((MainFragment) shown).webview).getLastLoadedUrl());
    }

    @Test
    public void footerHomeItemShowsTheInitPage() {
        // commit() writes synchronously, so INIT_URL is in place before the home screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("OKTA_MOBILE", 0).edit()
                .putString("INIT_URL", "https://app.example/index.do").commit();
        MainActivity main = TestScreens.home("https://app.example/mobile/notice.do");
        // The item starts unselected because the screen opened on a different URL.
        assertFalse(main.findViewById(R.id.footer_home).isSelected());

        main.findViewById(R.id.footer_home).performClick();
        // Idling the main looper runs the fragment change the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example/index.do", TestScreens.current(main).getArguments().getString("targetUrl"));
        assertTrue(main.findViewById(R.id.footer_home).isSelected());
    }
}

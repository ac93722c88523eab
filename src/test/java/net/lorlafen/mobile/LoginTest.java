/*
 * Tests the Kakao sign-in wiring. They check that the App instance is the Kakao SDK adapter's
 * context, and that the page's loginKakao call on both the home and web screens starts Kakao's
 * login for result. They also check that a QR scan result passes the session check in
 * onActivityResult and still opens the scanned page, and that the other providers' login calls
 * show a failure toast.
 */
package net.lorlafen.mobile;

import static net.lorlafen.mobile.TestScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;

import net.lorlafen.mobile.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Takes the next for-result start off the queue and checks it is Kakao's login request with
     * auth type KAKAO_LOGIN_ALL and the session's request code.
     */
    private static void kakaoLogin(Activity activity) {
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Session.ACTION_LOGIN, login.intent.getAction());
        assertEquals("KAKAO_LOGIN_ALL", login.intent.getStringExtra("auth_type"));
        assertEquals(Session.REQUEST_CODE, login.requestCode);
    }

    @Test
    public void appStartInitialisesKakaoSdkWithTheApp() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertTrue(KakaoSDK.getAdapter() instanceof KakaoSdkAdapter);
        assertSame(app, KakaoSDK.getAdapter().getApplicationContext());
    }

    @Test
    public void loginKakaoOpensSessionFromHomeAndWebPages() throws Exception {
        MainActivity main = home("https://app.example/home");
        call(page(main), "loginKakao");
        kakaoLogin(main);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("initUrl", "https://app.example/web");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        shadowOf(web).clearNextStartedActivities(); // its permission request
        call(web.findViewById(R.id.webView), "loginKakao");
        kakaoLogin(web);
    }

    @Test
    public void resultsTheKakaoSessionDoesNotTakeGoOn() throws Exception {
        MainActivity main = home("https://app.example/home");
        Intent scanned = new Intent().putExtra("qrcode", "https://app.example/qr").putExtra("qtype", "T");
        call(page(main), "openQR", "T");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent; // the scanner, then Dexter's
        // Drops the permission activity queued after the scanner, so the next started activity is
        // the opened page.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, scanned);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://app.example/qr?qtype=T", opened.getStringExtra("initUrl"));
    }

    @Test
    public void otherSignInsTellTheUserTheyFailed() throws Exception {
        WebView web = page(home("https://app.example/home"));
        // The latest toast is checked after each call, so each provider must show its own message.
        for (String provider : new String[] {"Facebook", "Naver", "Google"}) {
            call(web, "login" + provider);
            assertEquals(provider + " 로그인에 실패했습니다.", ShadowToast.getTextOfLatestToast());
        }
    }
}

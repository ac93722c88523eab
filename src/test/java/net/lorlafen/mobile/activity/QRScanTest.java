/*
 * Tests the QR flow. The page's openQR call starts QRActivity with request code 90. The scanner's
 * buttons and its decode callback finish it with a result. Denied camera permission sends the user
 * to the app settings screen. The results then reach BaseWebActivity.onActivityResult on both
 * MainActivity and WebActivity and open the expected URL.
 */
package net.lorlafen.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;
import net.lorlafen.mobile.TestScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRScanTest {
    /** The page's openQR call on the home screen: the request QRActivity is started for. */
    private static ShadowActivity.IntentForResult openQR(MainActivity main, String type) throws Exception {
        TestScreens.call(TestScreens.page(main), "openQR", type);
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (!QRActivity.class.getName().equals(request.intent.getComponent().getClassName()));
        return request;
    }

    private static QRActivity scanner(Intent intent) {
        return Robolectric.buildActivity(QRActivity.class, intent).setup().get();
    }

    /**
     * Checks the scanner finished with RESULT_OK and returns the data it set.
     */
    private static Intent result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void openQROpensTheScannerWhoseButtonsAnswer() throws Exception {
        ShadowActivity.IntentForResult request = openQR(TestScreens.home("https://app.example/index.do"), "X");
        assertEquals(90, request.requestCode);
        assertEquals("X", request.intent.getStringExtra("qtype"));

        QRActivity qr = scanner(request.intent);
        // Under Robolectric the camera cannot start, so the scanner shows its initialization-error
        // toast and stays usable.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera initialization error"));
        qr.findViewById(R.id.btn_my_qr).performClick();
        assertEquals("1", result(qr).getStringExtra("openMyQR"));
        // A finished activity cannot be clicked again, so each button gets a fresh scanner built
        // from the same request.
        qr = scanner(request.intent);
        qr.findViewById(R.id.btn_my_card).performClick();
        assertEquals("1", result(qr).getStringExtra("openMyCard"));
        qr = scanner(request.intent);
        qr.findViewById(R.id.btn_toolbar_back).performClick();
        assertTrue(qr.isFinishing());
        qr = scanner(request.intent);
        qr.onBackPressed();
        assertTrue(qr.isFinishing());
    }

    @Test
    public void permissionsDeniedBeforeSendTheUserToSettingsAndEndTheRequest() throws Exception {
        java.lang.reflect.Field dexter = Dexter.class.getDeclaredField("instance"); // kept from the last test's app
        dexter.setAccessible(true);
        // Clearing the static instance makes Dexter bind to this test's application.
        dexter.set(null, null);
        // A rationale of true stands for an earlier denial of the camera permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity main = TestScreens.home("https://app.example/index.do");
        openQR(main, "X");
        Intent request;
        do {
            // Dexter starts its activity from the application context, so the application's queue
            // is searched rather than the activity's.
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!DexterActivity.class.getName().equals(request.getComponent().getClassName()));
        DexterActivity permissions = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        // Lets Dexter's permission callback run on the main looper before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("권한을 허용해 주시기 바랍니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void decodedCodeIsReturnedWithItsType() {
        QRActivity qr = scanner(new Intent(RuntimeEnvironment.getApplication(), QRActivity.class).putExtra("qtype", "PAY"));
        // The decoded result is posted to the main looper, hence the idle before reading the
        // scanner's result.
        QRActivity.getCodeScanner(qr).getDecodeCallback()
                .onDecoded(new Result("https://shop.example/p?id=3", null, null, BarcodeFormat.QR_CODE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent data = result(qr);
        assertEquals("https://shop.example/p?id=3", data.getStringExtra("qrcode"));
        assertEquals("PAY", data.getStringExtra("qtype"));
    }

    /**
     * Feeds a result to the screen's onActivityResult and returns the initUrl of the WebActivity
     * it started.
     */
    private static String openedPage(BaseWebActivity screen, ShadowActivity.IntentForResult request, Intent data) {
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("initUrl");
    }

    @Test
    public void scanResultsOpenTheScannedPageOnBothScreens() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("OKTA_MOBILE", 0).edit()
                .putString("SERVICE_DOMAIN", "https://service.example").commit();
        MainActivity main = TestScreens.home("https://app.example/index.do");
        // The same request is reused for every result below, since only its intent is passed back.
        ShadowActivity.IntentForResult request = openQR(main, "X");

        // startsWith is used because qtype is appended a second time after the readQr URL.
        assertTrue(openedPage(main, request, new Intent().putExtra("qrcode", "okta-mobile://qr?type=T&code=C").putExtra("qtype", "X"))
                .startsWith("https://service.example/mobile/readQr.do?type=T&code=C&qtype=X"));
        assertEquals("https://shop.example/p?id=3&qtype=X",
                openedPage(main, request, new Intent().putExtra("qrcode", "https://shop.example/p?id=3").putExtra("qtype", "X")));
        assertEquals("https://shop.example/p?qtype=X",
                openedPage(main, request, new Intent().putExtra("qrcode", "https://shop.example/p").putExtra("qtype", "X")));
        assertEquals("https://service.example/mobile/readQr.do?type=&code=&qtype=X",
                openedPage(main, request, new Intent().putExtra("openMyQR", "1").putExtra("qtype", "X")));

        // WebActivity shares the same onActivityResult as MainActivity through BaseWebActivity.
        WebActivity web = TestScreens.web("https://app.example/page.do");
        assertEquals("https://shop.example/p?qtype=Y",
                openedPage(web, request, new Intent().putExtra("qrcode", "https://shop.example/p").putExtra("qtype", "Y")));
    }
}

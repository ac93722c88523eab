/*
 * Robolectric tests of the web view clients. They check how shouldOverrideUrlLoading routes tel,
 * sms, intent and other links for a page and for windows it opens, the file access and mixed
 * content settings, JavaScript alert and confirm dialogs, and window.open shown in a dialog until
 * the window closes. Each test gets a fresh WebActivity from the field initializers, since JUnit
 * builds a new instance for every test. openWindow plays window.open through the chrome client's
 * onCreateWindow.
 */
package net.lorlafen.mobile.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.lorlafen.mobile.R;
import net.lorlafen.mobile.TestScreens;
import net.lorlafen.mobile.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebviewClientsTest {
    /**
     * Runs for each test under the Robolectric runner, so every test starts with its own activity,
     * view and chrome client.
     */
    private WebActivity web = TestScreens.web("https://app.example/mobile/page.do");
    private WebView view = web.findViewById(R.id.webView);
    private WebChromeClient chrome = shadowOf(view).getWebChromeClient();

    /** The page's window.open: the web view the chrome client hands back for the new window. */
    private WebView openWindow() {
        // onCreateWindow is expected to place the new web view in this transport, which travels in
        // a message bound to the main looper.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // Not a dialog window, and opened by a user gesture.
        assertTrue(chrome.onCreateWindow(view, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    @Test
    public void linksOfThePageAndOfItsWindows() {
        // Installing com.other.app lets its intent link resolve, while com.none stays absent.
        TestScreens.install("com.other.app");
        WebView window = openWindow();
        // The page and the window it opened must route links the same way.
        for (WebView v : new WebView[]{view, window}) {
            WebViewClient client = shadowOf(v).getWebViewClient();
            assertTrue(client.shouldOverrideUrlLoading(v, "tel:0101234"));
            assertEquals(Intent.ACTION_DIAL, started("tel:0101234").getAction());
            assertTrue(client.shouldOverrideUrlLoading(v, "sms:0101234"));
            assertEquals(Intent.ACTION_SENDTO, started("sms:0101234").getAction());
            // The intent link opens its scheme data in the named package, with the component
            // dropped and the browsable category added.
            assertTrue(client.shouldOverrideUrlLoading(v, "intent://scan/#Intent;scheme=zxing;package=com.other.app;component=com.other.app/.Scan;end"));
            Intent link = started("zxing://scan/");
            assertEquals("com.other.app", link.getPackage());
            assertNull(link.getComponent());
            assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
            // For an app that is not installed, the store's details page is opened instead.
            assertTrue(client.shouldOverrideUrlLoading(v, "intent://scan/#Intent;scheme=zxing;package=com.none;end"));
            assertEquals(Intent.ACTION_VIEW, started("market://details?id=com.none").getAction());
            // These links are consumed without starting anything, as the final check for no
            // further activity shows.
            for (String swallowed : new String[]{"mailto:a@b.example", "okta-mobile:x", "okta-ebiz:x"}) {
                assertTrue(client.shouldOverrideUrlLoading(v, swallowed));
            }
            // A web address stays in the view.
            assertFalse(client.shouldOverrideUrlLoading(v, "https://app.example/next.do"));
            assertNull(shadowOf(web).getNextStartedActivity());
        }
    }

    private Intent started(String data) {
        Intent intent = shadowOf(web).getNextStartedActivity();
        // If no activity was started, getDataString throws and the test fails.
        assertEquals(data, intent.getDataString());
        return intent;
    }

    @Test
    public void pagesReadNoLocalFilesAndRunNoInsecureScripts() {
        for (WebView v : new WebView[]{view, TestScreens.page(TestScreens.home("https://app.example/index.do"))}) {
            WebSettings settings = v.getSettings();
            // Checked on both the WebActivity view and the home page's view.
            assertFalse(settings.getAllowFileAccess() || settings.getAllowFileAccessFromFileURLs()
                    || settings.getAllowUniversalAccessFromFileURLs());
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        }
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        JsResult alert = result();
        chrome.onJsAlert(view, "https://app.example", "hello", alert);
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button confirms, so the alert's result is true.
        assertTrue(alert.getResult());

        JsResult yes = result();
        chrome.onJsConfirm(view, "https://app.example", "sure?", yes);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(yes.getResult());
        JsResult no = result();
        chrome.onJsConfirm(view, "https://app.example", "sure?", no);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the confirm.
        assertTrue(shadowOf(no).wasCancelled());
    }

    private static JsResult result() {
        // A JsResult whose receiver ignores the answer; the tests read its result and the shadow's
        // cancel flag instead.
        return new JsResult(r -> { }) { };
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idles so the dismissal runs before the dialog is checked as closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void windowOpenShowsDialogUntilTheWindowCloses() {
        WebView window = openWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog hosts the new window's view.
        assertEquals(dialog.getWindow().getDecorView(), window.getRootView());
        // The close request comes from the window's own chrome client.
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        assertFalse(dialog.isShowing());
    }
}

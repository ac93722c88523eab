/*
 * Hosts a web page inside a fragment and answers requests from that page with native actions.
 * onCreate reads the start URL from the "initUrl" intent extra, then addWebViewFragment creates
 * the fragment and hands it that URL and a listener built by createEventListener. The listener's
 * handlers switch on the WebAction: some reply to the page by loading javascript: URLs on the UI
 * thread, some read or write the shared preferences kept by DeviceUtil, and others start
 * activities, a login session, a QR scan or a file chooser. PUSH_VIEW stacks another instance of
 * this activity with a new start URL.
 */
package net.lorlafen.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.fragment.app.FragmentTransaction;

import com.kakao.auth.AuthType;
import com.kakao.auth.Session;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;

import org.json.JSONObject;

public final class WebActivity extends BaseWebActivity {
    private final String logTag = "WebActivity";
    /**
     * Null until addWebViewFragment runs; every handler that replies to the page reaches the
     * fragment through getWebViewFragment.
     */
    public net.lorlafen.mobile.fragment.WebviewFragment webViewFragment;
    /**
     * onCreate always overwrites this default before the fragment is created, with an empty string
     * when the intent carries no "initUrl" extra.
     */
    private String initialUrl = "https://www.mobileapp.example/mobile/index.do";

    /**
     * Each call returns a new listener; the handlers close over this activity, so they act on
     * whichever fragment the field holds when they run.
     */
    public final net.lorlafen.mobile.bridge.WebEventListener createEventListener() {
        return new net.lorlafen.mobile.bridge.WebEventListener() {
            @Override
            public void handleAction(WebAction eventType) {
                switch (eventType) {
                    case GET_PUSH_TOKEN:
                        // The reply is posted to the UI thread because loading a URL into the
                        // WebView must happen there, whatever thread delivered the event.
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                                Context applicationContext = WebActivity.this.getApplicationContext();
                                // Falls back to an empty string when no token has been stored, so
                                // the page still receives a call.
                                final String pushToken = deviceUtil.getPreferences(applicationContext).getString("PUSH_TOKEN", "");
                                WebActivity.this.getWebViewFragment().loadPage("javascript:window.oktaMobile.setPushToken('" + pushToken + "');", false);
                           }
                        });
                        return;
                    case GET_VERSION:
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                WebActivity.this.getWebViewFragment().loadPage("javascript:window.oktaMobile.setDeviceVersion('ANDROID', '" + "0.2.50" + "');", false);
                            }
                        });
                        return;
                    case IS_DEVICE:
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                WebActivity.this.getWebViewFragment().loadPage("javascript:window.oktaMobile.isDevice(true);", false);
                            }
                        });
                        return;
                    case IS_EBIZ:
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                WebActivity.this.getWebViewFragment().loadPage("javascript:window.oktaMobile.setIsEbiz(false);", false);
                            }
                        });
                        return;
                    case LOGIN_KAKAO:
                        // The session is opened with this activity as the caller; the login result
                        // is not handled in this listener.
                        Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, WebActivity.this);
                        return;
                    case CLEAR_COOKIE:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext = WebActivity.this.getApplicationContext();
                        deviceUtil.clearCookies(applicationContext);
                        return;
                    case GO_HOME:
                        Intent intent = new Intent(WebActivity.this.getApplicationContext(), MainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                        // FLAG_ACTIVITY_NEW_TASK, so the existing task is cleared and MainActivity
                        // becomes its root.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        WebActivity.this.startActivity(intent);
                        return;
                    case POP_VIEW:
                        WebActivity.this.finish();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void handleActionWithData(WebAction eventType, final String eventKey, final String eventValue) {
                switch (eventType) {
                    case SAVE_DATA:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext = WebActivity.this.getApplicationContext();
                        SharedPreferences.Editor editor = deviceUtil.getPreferencesEditor(applicationContext);
                        editor.putString(eventKey, eventValue);
                        // commit writes synchronously on the calling thread, and its boolean
                        // result is ignored.
                        editor.commit();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void handleActionWithValue(WebAction eventType, final String eventData) {
                switch (eventType) {
                    case OPEN_QR:
                        net.lorlafen.mobile.chat.DeviceUtil.INSTANCE.startQrScan(WebActivity.this, eventData);
                        return;
                    case OPEN_URL:
                        // eventData is first tried as a package name; for example an installed
                        // package yields its launch intent and that app is started directly.
                        PackageManager manager = WebActivity.this.getApplicationContext().getPackageManager();
                        Intent launchIntent = manager.getLaunchIntentForPackage(eventData);
                        if (launchIntent != null) {
                            // NEW_TASK is required because the activity is started from the
                            // application context rather than from an activity.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            // When no such package is installed, eventData is treated as a URI to
                            // view, such as a web link.
                            launchIntent = new Intent("android.intent.action.VIEW");
                            try {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                launchIntent.setData(Uri.parse(eventData));
                                WebActivity.this.getApplicationContext().startActivity(launchIntent);
                                return;
                            } catch (Exception e) {
                                // If starting the view intent throws, the same string is reused as
                                // an app-store details id, and the start after this block runs.
                                launchIntent.setData(Uri.parse("market://details?id=" + eventData));
                            }
                        }
                        WebActivity.this.getApplicationContext().startActivity(launchIntent);
                        return;
                    case PUSH_VIEW:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext = WebActivity.this.getApplicationContext();
                        // The domain returned for this path is prefixed to it, so a path "/a"
                        // becomes that domain followed by "/a".
                        String url = deviceUtil.getServiceDomain(applicationContext, eventData) + eventData;
                        // A new instance of this activity is stacked on top; its onCreate reads
                        // the URL from the "initUrl" extra.
                        Intent intent = new Intent(WebActivity.this, WebActivity.class);
                        intent.putExtra("initUrl", url);
                        WebActivity.this.startActivity(intent);
                        return;
                    case LOAD_DATA:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil2 = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext2 = WebActivity.this.getApplicationContext();
                        SharedPreferences preferences = deviceUtil2.getPreferences(applicationContext2);
                        // Read before posting so the value is captured for the UI-thread reply; a
                        // missing key yields an empty string.
                        final String deviceData = preferences.getString(eventData, "");
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                                Context applicationContext = WebActivity.this.getApplicationContext();
                                deviceUtil.getPreferences(applicationContext).getString(eventData, "");
                                // the stored value is quoted so it cannot break out of the script string
                                WebActivity.this.getWebViewFragment().loadPage("javascript:window.oktaMobile.setDeviceData(" + JSONObject.quote(deviceData) + ");", false);
                            }
                        });
                        return;
                    case REMOVE_DATA:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil3 = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext3 = WebActivity.this.getApplicationContext();
                        SharedPreferences.Editor editor = deviceUtil3.getPreferencesEditor(applicationContext3);
                        // Removing a key that does not exist leaves the preferences unchanged.
                        editor.remove(eventData);
                        editor.commit();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void handleFileChooser(WebAction eventType, android.webkit.ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
                // The file chooser is handled by the base activity, which receives the callback
                // that must deliver the selected URIs.
                WebActivity.this.openFileChooser(eventType, uploadMsg, fileChooserParams);
            }
        };
    }

    public final net.lorlafen.mobile.fragment.WebviewFragment getWebViewFragment() {
        return this.webViewFragment;
    }

    /**
     * Must run after setContentView, because the fragment replaces the content of R.id.mainLayout
     * from the layout set there.
     */
    public final void addWebViewFragment() {
        this.webViewFragment = new net.lorlafen.mobile.fragment.WebviewFragment();
        net.lorlafen.mobile.fragment.WebviewFragment webviewFragment = this.webViewFragment;
        if (webviewFragment != null) {
            // The start URL is set on the fragment before the transaction so it is known when the
            // fragment is attached.
            webviewFragment.setCurrentUrl(this.initialUrl);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainLayout, webviewFragment);
            transaction.commit();
            // commit only schedules the transaction, so the listener is assigned before the
            // fragment is actually attached.
            webviewFragment.setEventListener(createEventListener());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_main);
        // Permissions are requested before the page loads; the outcome is not checked here.
        net.lorlafen.mobile.chat.DeviceUtil.INSTANCE.requestPermissions(this);
        String string = getIntent().getStringExtra("initUrl");
        if (string == null) {
            string = "";
        }
        // initialUrl must be set before addWebViewFragment, which copies it into the fragment.
        this.initialUrl = string;
        Log.i(this.logTag, "onCreate WebActivity : " + this.initialUrl);
        addWebViewFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

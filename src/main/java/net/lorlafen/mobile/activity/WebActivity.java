package net.lorlafen.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import c.d.a.f_2;
import c.d.a.p;

import java.io.File;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;

import org.json.JSONObject;

public final class WebActivity extends AppCompatActivity {
    private final String logTag = "WebActivity";
    public net.lorlafen.mobile.fragment.WebviewFragment webViewFragment;
    private String initialUrl = "https://www.mobileapp.example/mobile/index.do";
    private android.net.Uri capturedImageUri;
    private android.webkit.ValueCallback<android.net.Uri[]> filePathCallback;

    public final net.lorlafen.mobile.bridge.WebEventListener createEventListener() {
        return new net.lorlafen.mobile.bridge.WebEventListener() {
            @Override
            public void onEvent(WebAction eventType) {
                switch (eventType) {
                    case GET_PUSH_TOKEN:
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                                Context applicationContext = WebActivity.this.getApplicationContext();
                                final String pushToken = deviceUtil.getPreferences(applicationContext).getString("PUSH_TOKEN", "");
                                WebActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setPushToken('" + pushToken + "');", false);
                           }
                        });
                        return;
                    case GET_VERSION:
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                WebActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setDeviceVersion('ANDROID', '" + "0.2.50" + "');", false);
                            }
                        });
                        return;
                    case IS_DEVICE:
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                WebActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.isDevice(true);", false);
                            }
                        });
                        return;
                    case IS_EBIZ:
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                WebActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setIsEbiz(false);", false);
                            }
                        });
                        return;
                    case LOGIN_KAKAO:
                        p.v().J(f_2.KAKAO_LOGIN_ALL, WebActivity.this);
                        return;
                    case CLEAR_COOKIE:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext = WebActivity.this.getApplicationContext();
                        deviceUtil.clearCookies(applicationContext);
                        return;
                    case GO_HOME:
                        Intent intent = new Intent(WebActivity.this.getApplicationContext(), MainActivity.class);
                        intent.addFlags(32768);
                        intent.addFlags(268435456);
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
            public void onKeyValueEvent(WebAction eventType, final String eventKey, final String eventValue) {
                switch (eventType) {
                    case SAVE_DATA:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext = WebActivity.this.getApplicationContext();
                        SharedPreferences.Editor editor = deviceUtil.getPreferencesEditor(applicationContext);
                        editor.putString(eventKey, eventValue);
                        editor.commit();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onDataEvent(WebAction eventType, final String eventData) {
                switch (eventType) {
                    case OPEN_QR:
                        net.lorlafen.mobile.chat.DeviceUtil.INSTANCE.startQrScan(WebActivity.this, eventData);
                        return;
                    case OPEN_URL:
                        PackageManager manager = WebActivity.this.getApplicationContext().getPackageManager();
                        Intent launchIntent = manager.getLaunchIntentForPackage(eventData);
                        if (launchIntent != null) {
                            launchIntent.addFlags(268435456);
                        } else {
                            launchIntent = new Intent("android.intent.action.VIEW");
                            try {
                                launchIntent.addFlags(268435456);
                                launchIntent.setData(Uri.parse(eventData));
                                WebActivity.this.getApplicationContext().startActivity(launchIntent);
                                return;
                            } catch (Exception e) {
                                launchIntent.setData(Uri.parse("market://details?id=" + eventData));
                            }
                        }
                        WebActivity.this.getApplicationContext().startActivity(launchIntent);
                        return;
                    case PUSH_VIEW:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext = WebActivity.this.getApplicationContext();
                        String url = deviceUtil.getServiceDomain(applicationContext, eventData) + eventData;
                        Intent intent = new Intent(WebActivity.this, WebActivity.class);
                        intent.putExtra("initUrl", url);
                        WebActivity.this.startActivity(intent);
                        return;
                    case LOAD_DATA:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil2 = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext2 = WebActivity.this.getApplicationContext();
                        SharedPreferences preferences = deviceUtil2.getPreferences(applicationContext2);
                        final String deviceData = preferences.getString(eventData, "");
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                                Context applicationContext = WebActivity.this.getApplicationContext();
                                deviceUtil.getPreferences(applicationContext).getString(eventData, "");
                                // the stored value is quoted so it cannot break out of the script string
                                WebActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setDeviceData(" + JSONObject.quote(deviceData) + ");", false);
                            }
                        });
                        return;
                    case REMOVE_DATA:
                        net.lorlafen.mobile.chat.DeviceUtil deviceUtil3 = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                        Context applicationContext3 = WebActivity.this.getApplicationContext();
                        SharedPreferences.Editor editor = deviceUtil3.getPreferencesEditor(applicationContext3);
                        editor.remove(eventData);
                        editor.commit();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onFileChooser(WebAction eventType, android.webkit.ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
                WebActivity.this.setFilePathCallback(uploadMsg);
                Intent takePicture = new Intent("android.media.action.IMAGE_CAPTURE");
                Intent takeVideo = new Intent("android.media.action.VIDEO_CAPTURE");
                Intent chooser = new Intent("android.intent.action.CHOOSER");
                Intent fileSystem = new Intent("android.intent.action.GET_CONTENT");
                fileSystem.addCategory("android.intent.category.OPENABLE");
                fileSystem.setType("*/*");
                Intent[] intentArray = new Intent[]{takePicture, takeVideo};
                chooser.putExtra("android.intent.extra.INTENT", fileSystem);
                chooser.putExtra("android.intent.extra.TITLE", "Choose an action");
                chooser.putExtra("android.intent.extra.INITIAL_INTENTS", intentArray);
                WebActivity.this.startActivityForResult(chooser, 288);
            }
        };
    }

    public final net.lorlafen.mobile.fragment.WebviewFragment getWebViewFragment() {
        net.lorlafen.mobile.fragment.WebviewFragment webviewFragment = this.webViewFragment;
        return webviewFragment;
    }

    public final void addWebViewFragment() {
        this.webViewFragment = new net.lorlafen.mobile.fragment.WebviewFragment();
        net.lorlafen.mobile.fragment.WebviewFragment webviewFragment = this.webViewFragment;
        if (webviewFragment != null) {
            webviewFragment.setCurrentUrl(this.initialUrl);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.o(R.id.mainLayout, webviewFragment);
            transaction.h();
            webviewFragment.setEventListener(createEventListener());
        }
    }

    public final void setFilePathCallback(android.webkit.ValueCallback<android.net.Uri[]> uploadMsg) {
        this.filePathCallback = uploadMsg;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        int tResult = p.v().x(i, i2, intent) ? 0 : -1;
        if (tResult != -1) {
            return;
        }
        Log.i(this.logTag, "onActivityResult resultCode: " + i2 + " / tResult: " + tResult + " requestCode: " + i + " / tCode: " + 288 + " / data : " + (intent != null ? intent.toString() : null));
        String qrcode;
        String openMyQR;
        String qtype;
        Intent callIntent;
        // QR scanner result
        if (i2 == -1 && i == 90) {
            String serviceDomain;
            String tempUrl;
            Intent newIntent;
            qrcode = intent != null ? intent.getStringExtra("qrcode") : null;
            openMyQR = intent != null ? intent.getStringExtra("openMyQR") : null;
            qtype = intent != null ? intent.getStringExtra("qtype") : null;
            if (!(qrcode == null || qrcode.length() == 0)) {
                Log.e(this.logTag, "qrCode: " + qrcode);
                if (f.y.f_2.m(qrcode, "okta-mobile:", false, 2, null)) {
                    net.lorlafen.mobile.chat.DeviceUtil deviceUtil;
                    Uri uri = Uri.parse(qrcode);
                    String type = uri.getQueryParameter("type");
                    String code = uri.getQueryParameter("code");
                    deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                    Context applicationContext = getApplicationContext();
                    serviceDomain = deviceUtil.getPreferences(applicationContext).getString("SERVICE_DOMAIN", "");
                    qrcode = serviceDomain + "/mobile/readQr.do?type=" + type + "&code=" + code + "&qtype=" + qtype;

                }
                if (f.y.f_2.m(qrcode, "?", false, 2, null)) {
                    tempUrl = qrcode + "&qtype=" + qtype;
                } else {
                    tempUrl = qrcode + "?qtype=" + qtype;
                }
                newIntent = new Intent(this, WebActivity.class);
                newIntent.putExtra("initUrl", tempUrl);
                startActivity(newIntent);
            } else if (!(openMyQR == null || openMyQR.length() == 0)) {
                if ("1".equals(openMyQR)) {
                    net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                    Context applicationContext = getApplicationContext();
                    serviceDomain = deviceUtil.getPreferences(applicationContext).getString("SERVICE_DOMAIN", "");
                    qrcode = serviceDomain + "/mobile/readQr.do?type=&code=&qtype=" + qtype;
                    callIntent = new Intent(this, WebActivity.class);
                    callIntent.putExtra("initUrl", qrcode);
                    startActivity(callIntent);
                }
            }
        } else if (i2 == -1 && i == 288) {
            // file chooser result
            Uri uri;
            Log.d(this.logTag, "onActivityResult IMG: " + (intent != null ? intent.getDataString() : null) + " / " + (intent != null ? intent.getData() : null) + " / " + (intent != null ? intent.getClipData() : null));
            if ((intent != null ? intent.getDataString() : null) == null) {
                Log.e(this.logTag, "Image url not found!!!");
                uri = this.capturedImageUri;
            } else {
                uri = Uri.parse(intent != null ? intent.getDataString() : null);
            }
            net.lorlafen.mobile.chat.ImageUtils imageUtils = net.lorlafen.mobile.chat.ImageUtils.INSTANCE;
            Context applicationContext = getApplicationContext();
            String realPath = imageUtils.getRealPathFromUri(applicationContext, uri);
            try {
                int rotate = imageUtils.getExifRotation(new File(realPath));
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                Log.i(this.logTag, "rotate: " + String.valueOf(rotate) + ", width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                if (bitmap.getWidth() > bitmap.getHeight() || rotate != 0) {
                    Log.i(this.logTag, "Need rotate");
                    String rotatePath = imageUtils.compressAndRotateImage(realPath, bitmap.getWidth(), bitmap.getHeight(), rotate);
                    Uri capturedImageURI = Uri.fromFile(new File(rotatePath));
                    uri = capturedImageURI;
                }
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(this.logTag, "mCapturedImageURI: " + uri.getPath());
            ValueCallback<Uri[]> valueCallback2 = this.filePathCallback;
            if (valueCallback2 != null) {
                if (valueCallback2 != null) {
                    Uri[] uriArr = new Uri[1];
                    uriArr[0] = uri;
                    valueCallback2.onReceiveValue(uriArr);
                }
                this.filePathCallback = null;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_main);
        net.lorlafen.mobile.chat.DeviceUtil.INSTANCE.requestPermissions(this);
        String string = getIntent().getStringExtra("initUrl");
        if (string == null) {
            string = "";
        }
        this.initialUrl = string;
        Log.i(this.logTag, "onCreate WebActivity : " + this.initialUrl);
        addWebViewFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

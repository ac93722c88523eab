/*
 * Shared base for the web screens. It opens a chooser for the page's file input and routes
 * activity results. onActivityResult first offers each result to the current Kakao session and
 * stops if the session handles it. Otherwise request code 90 turns a QR scanner answer into a URL
 * opened in a new WebActivity. The gallery request code hands the picked or captured image,
 * re-encoded when needed, to the page's callback. openFileChooser must run before a gallery result
 * arrives, because it stores the callback and the capture Uri that the result handler reads.
 */
package net.lorlafen.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.kakao.auth.Session;

import java.io.File;

import net.lorlafen.mobile.bridge.WebEventListener;
import net.lorlafen.mobile.fragment.StaticResource;

/**
 * What the web screens share: the page's file chooser and the results of the chooser (288) and the QR scanner (90).
 */
public abstract class BaseWebActivity extends AppCompatActivity {
    private final String logTag = "WebActivity";
    private android.net.Uri capturedImageUri;
    /**
     * The page's pending file request. It is set per chooser, answered once by onActivityResult,
     * then set to null.
     */
    private android.webkit.ValueCallback<android.net.Uri[]> filePathCallback;

    public void openFileChooser(WebEventListener.WebAction eventType, android.webkit.ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
        this.setFilePathCallback(uploadMsg);
        Intent takePicture = new Intent("android.media.action.IMAGE_CAPTURE");
        // the camera writes the photo into this file (through the FileProvider), read back on its result
        File capture = new File(getCacheDir(), "capture.jpg");
        // The activity keeps a plain file Uri to the same file the camera gets as a content Uri,
        // so the result handler can resolve a real path from it.
        this.capturedImageUri = Uri.fromFile(capture);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", capture));
        // Without the write grant the camera app could not write to the provider Uri, and the
        // capture file would stay empty.
        takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent takeVideo = new Intent("android.media.action.VIDEO_CAPTURE");
        Intent chooser = new Intent("android.intent.action.CHOOSER");
        Intent fileSystem = new Intent("android.intent.action.GET_CONTENT");
        fileSystem.addCategory("android.intent.category.OPENABLE");
        fileSystem.setType("*/*");
        Intent[] intentArray = new Intent[]{takePicture, takeVideo};
        chooser.putExtra("android.intent.extra.INTENT", fileSystem);
        chooser.putExtra("android.intent.extra.TITLE", "Choose an action");
        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", intentArray);
        this.startActivityForResult(chooser, StaticResource.GALLERY_CODE);
    }

    public final void setFilePathCallback(android.webkit.ValueCallback<android.net.Uri[]> uploadMsg) {
        this.filePathCallback = uploadMsg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // tResult is 0 when the Kakao session consumed the result and -1 otherwise. Returning
        // early keeps login results out of the QR and chooser branches, and in that case super is
        // not called either.
        int tResult = Session.getCurrentSession().handleActivityResult(requestCode, resultCode, intent) ? 0 : -1;
        if (tResult != -1) {
            return;
        }
        Log.i(this.logTag, "onActivityResult resultCode: " + resultCode + " / tResult: " + tResult + " requestCode: " + requestCode + " / tCode: " + StaticResource.GALLERY_CODE + " / data : " + (intent != null ? intent.toString() : null));
        String qrcode;
        String openMyQR;
        String qtype;
        Intent callIntent;
        // QR scanner result
        if (resultCode == RESULT_OK && requestCode == 90) {
            String serviceDomain;
            String tempUrl;
            Intent newIntent;
            // Each extra stays null when no result intent came back.
            qrcode = intent != null ? intent.getStringExtra("qrcode") : null;
            openMyQR = intent != null ? intent.getStringExtra("openMyQR") : null;
            qtype = intent != null ? intent.getStringExtra("qtype") : null;
            // A non-empty qrcode wins over openMyQR, so openMyQR is read only when no code was
            // scanned.
            if (!(qrcode == null || qrcode.length() == 0)) {
                Log.e(this.logTag, "qrCode: " + qrcode);
                if (qrcode.startsWith("okta-mobile:")) {
                    net.lorlafen.mobile.chat.DeviceUtil deviceUtil;
                    Uri uri = Uri.parse(qrcode);
                    String type = uri.getQueryParameter("type");
                    String code = uri.getQueryParameter("code");
                    deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                    Context applicationContext = getApplicationContext();
                    // With no SERVICE_DOMAIN stored, the default "" leaves a URL that begins
                    // "/mobile/readQr.do".
                    serviceDomain = deviceUtil.getPreferences(applicationContext).getString("SERVICE_DOMAIN", "");
                    qrcode = serviceDomain + "/mobile/readQr.do?type=" + type + "&code=" + code + "&qtype=" + qtype;

                }
                if (qrcode.contains("?")) {
                    tempUrl = qrcode + "&qtype=" + qtype;
                } else {
                    tempUrl = qrcode + "?qtype=" + qtype;
                }
                newIntent = new Intent(this, WebActivity.class);
                newIntent.putExtra("initUrl", tempUrl);
                startActivity(newIntent);
            } else if (!(openMyQR == null || openMyQR.length() == 0)) {
                // Only the value "1" opens anything. Any other non-empty value is ignored.
                if ("1".equals(openMyQR)) {
                    net.lorlafen.mobile.chat.DeviceUtil deviceUtil = net.lorlafen.mobile.chat.DeviceUtil.INSTANCE;
                    Context applicationContext = getApplicationContext();
                    serviceDomain = deviceUtil.getPreferences(applicationContext).getString("SERVICE_DOMAIN", "");
                    // type and code are sent empty, so only qtype carries a value.
                    qrcode = serviceDomain + "/mobile/readQr.do?type=&code=&qtype=" + qtype;
                    callIntent = new Intent(this, WebActivity.class);
                    callIntent.putExtra("initUrl", qrcode);
                    startActivity(callIntent);
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == StaticResource.GALLERY_CODE) {
            // file chooser result
            Uri uri;
            Log.d(this.logTag, "onActivityResult IMG: " + (intent != null ? intent.getDataString() : null) + " / " + (intent != null ? intent.getData() : null) + " / " + (intent != null ? intent.getClipData() : null));
            // A null data string means the camera wrote to the capture file, so its stored Uri is
            // used instead.
            if ((intent != null ? intent.getDataString() : null) == null) {
                Log.e(this.logTag, "Image url not found!!!");
                uri = this.capturedImageUri;
            } else {
                uri = Uri.parse(intent != null ? intent.getDataString() : null);
            }
            net.lorlafen.mobile.chat.ImageUtils imageUtils = net.lorlafen.mobile.chat.ImageUtils.INSTANCE;
            Context applicationContext = getApplicationContext();
            String realPath = imageUtils.getRealPathFromUri(applicationContext, uri);
            // Any exception while reading or re-encoding is printed, and the Uri as it stood is
            // still delivered below.
            try {
                int rotate = imageUtils.getExifRotation(new File(realPath));
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                Log.i(this.logTag, "rotate: " + String.valueOf(rotate) + ", width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                // Images wider than tall, or with a non-zero EXIF rotation, are re-encoded. For
                // example, a 4000×3000 photo with rotation 0 still goes through
                // compressAndRotateImage, and the page then gets the Uri of the new file.
                if (bitmap.getWidth() > bitmap.getHeight() || rotate != 0) {
                    Log.i(this.logTag, "Need rotate");
                    String rotatePath = imageUtils.compressAndRotateImage(realPath, bitmap.getWidth(), bitmap.getHeight(), rotate);
                    uri = Uri.fromFile(new File(rotatePath));
                }
                // Frees the bitmap's pixels once its size has been read. This is skipped if an
                // exception was thrown above.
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
                // Clearing the callback after one delivery keeps a later result from answering a
                // request the page already got.
                this.filePathCallback = null;
            }
        } else if (requestCode == StaticResource.GALLERY_CODE && this.filePathCallback != null) {
            // file chooser cancelled: the page gets no file and may ask again
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
        // Every result the Kakao session did not consume also reaches the superclass, including
        // fragment results.
        super.onActivityResult(requestCode, resultCode, intent);
    }
}

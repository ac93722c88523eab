/*
 * Robolectric tests of how the home screen's web page takes files in and sends them out. They
 * cover the file chooser answered with a picked file, a camera capture or a cancel; the path
 * lookup of file, content and Downloads document URIs; and downloads handed to DownloadManager,
 * with the toasts shown on completion. choose drives the chooser through the page's chrome client
 * and the activity result, leaving the page's answer in chosen and answered and the camera's
 * output URI in cameraOutput. picture writes a JPEG with a chosen EXIF orientation for the chooser
 * tests. The teardown empties FileProvider's static folder cache so each test's application
 * resolves its own folders.
 */
package net.lorlafen.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.TestScreens;
import net.lorlafen.mobile.chat.ImageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode lets picture compress a real bitmap into a JPEG that ExifInterface and the
 * app can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The URI array the page's callback last received, null after a cancel; it is not cleared
     * between calls, so answered is what shows a fresh answer.
     */
    private Uri[] chosen;
    private boolean answered;
    /**
     * The EXTRA_OUTPUT of the chooser's first initial intent, where a camera app would write its
     * photo; the camera test opens it to compare bytes.
     */
    private Uri cameraOutput;

    /** The device's media provider, which DownloadManager asks to make the public Downloads folder. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Each operation answers null or 0; only the provider's presence under the media authority
         * matters, and homePage registers it there.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Chooser parameters for opening one file of any type without capture, so the app builds its
     * chooser for a plain GET_CONTENT pick.
     */
    private static class AnyFile extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }

    /** FileProvider keeps the folders of the app it first served; the next test's app has its own. */
    @After
    public void forgetFileProviderFolders() throws Exception {
        // sCache is a private static field, so it is reached by reflection; getDeclaredField
        // throws if the field is absent, which fails every test's teardown.
        java.lang.reflect.Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((java.util.Map<?, ?>) folders.get(null)).clear();
    }

    private File picture(int width, int height, int orientation) throws Exception {
        // Each call writes the same cache file, so a second call in one test replaces the first
        // picture.
        File file = new File(app.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is added after compression, and saveAttributes rewrites the file in
        // place; the pixels stay width by height as drawn, so only the tag says the picture is
        // turned.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The page's file input on the home screen, answered by the chooser with the given file. */
    private Uri choose(File file) {
        // The picked file comes back as a file URI in the result's data.
        return choose(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The page's file input on the home screen, answered by the chooser's result; the page must get an answer. */
    private Uri choose(int resultCode, Intent data) {
        MainActivity main = TestScreens.home("https://app.example/index.do");
        WebView webView = TestScreens.page(main);
        // Reset first, so the assertion after receiveResult proves that this call, not an earlier
        // one, reached the page's callback.
        answered = false;
        ValueCallback<Uri[]> callback = uris -> {
            chosen = uris;
            answered = true;
        };
        // The chooser is opened as the page's file input would open it; the activity must then
        // start a chooser for result with request code 288, GET_CONTENT inside and two initial
        // intents.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new AnyFile());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(288, request.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        Intent files = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertEquals(2, request.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // The first initial intent is taken as the camera one, and its output URI is kept for the
        // test that plays the camera.
        cameraOutput = ((Intent) request.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Delivers the result to the activity as if the chooser came back with it.
        shadowOf(main).receiveResult(request.intent, resultCode, data);
        assertTrue(answered);
        // A null array, as after a cancel, maps to null; otherwise only the first URI is returned.
        return chosen == null ? null : chosen[0];
    }

    @Test
    public void chosenFileReachesThePage() throws Exception {
        // A 20 by 40 picture with normal orientation needs no turning, so the page gets the very
        // file that was picked.
        File upright = picture(20, 40, ExifInterface.ORIENTATION_NORMAL);
        assertEquals(Uri.fromFile(upright), choose(upright));
    }

    @Test
    public void rotatedPictureIsSavedTurnedAndReturnedInstead() throws Exception {
        // A 40 by 20 picture marked ROTATE_90 comes back as a different URI naming an existing
        // file; its dimensions are not checked.
        File rotated = picture(40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        Uri returned = choose(rotated);
        assertNotEquals(Uri.fromFile(rotated), returned);
        assertTrue(new File(returned.getPath()).isFile());
    }

    @Test
    public void cameraPhotoOrCancelledChooserAnswersThePage() throws Exception {
        // The picture is moved to capture.jpg in the cache and the result carries no data, so the
        // answer can only come from the camera file the app set up.
        File capture = new File(app.getCacheDir(), "capture.jpg");
        assertTrue(picture(20, 40, ExifInterface.ORIENTATION_NORMAL).renameTo(capture));
        assertEquals(Uri.fromFile(capture), choose(Activity.RESULT_OK, new Intent()));
        // cameraOutput must open onto the capture's bytes; with nothing read yet, the stream's
        // available count is compared with the file's length.
        try (java.io.InputStream photo = app.getContentResolver().openInputStream(cameraOutput)) {
            assertEquals(capture.length(), photo.available());
        }
        // A cancelled chooser with no data still answers the page, with a null array.
        assertNull(choose(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void pathsOfFileContentAndDownloadsUris() {
        // A file URI yields its own path.
        assertEquals("/sdcard/a.png", ImageUtils.INSTANCE.getRealPathFromUri(app, Uri.parse("file:///sdcard/a.png")));

        Uri content = Uri.parse("content://files.example/doc/7");
        // The shadow resolver serves three bytes for this content URI, and the returned path must
        // name a file holding exactly those bytes.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        assertEquals(3, new File(ImageUtils.INSTANCE.getRealPathFromUri(app, content)).length());

        // Registering a provider for DocumentsContract.PROVIDER_INTERFACE under the Downloads
        // documents authority lets DocumentsContract treat URIs of that authority as document
        // URIs.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // A raw: document id carries the path itself, and that path is returned.
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/sdcard/Download/a.pdf");
        assertEquals("/sdcard/Download/a.pdf", ImageUtils.INSTANCE.getRealPathFromUri(app, document));
        // An msf: id carries no path, so the lookup gives null.
        document = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:31");
        assertNull(ImageUtils.INSTANCE.getRealPathFromUri(app, document));
    }

    private WebView homePage() {
        // Registered before the screen is built, because each call opens a new home screen and
        // DownloadManager needs the media provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return TestScreens.page(TestScreens.home("https://app.example/index.do"));
    }

    @Test
    public void webViewDownloadIsEnqueuedUnderItsName() {
        // The Content-Disposition filename is percent-encoded UTF-8; the request's title must be
        // the decoded name, and the download toast must follow.
        shadowOf(homePage()).getDownloadListener().onDownloadStart("https://app.example/files/9", "UA",
                "attachment; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("보고서.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
        assertEquals("파일이 다운로드됩니다.", ShadowToast.getTextOfLatestToast());
        // A filename holding a slash keeps only its last segment, so the destination ends in
        // Download/q1.pdf.
        shadowOf(homePage()).getDownloadListener().onDownloadStart("https://app.example/files/10", "UA",
                "attachment; filename=\"2026/q1.pdf\"", "application/pdf", 10);
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getDestination().getPath().endsWith("/Download/q1.pdf"));
    }

    @Test
    public void downloadImgSavesIntoDownloadsAndCompletionShowsItsStatus() throws Exception {
        // The page's downloadImg call names the saved image by the last segment of its URL.
        TestScreens.call(homePage(), "downloadImg", "https://app.example/img/photo.jpg");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/photo.jpg"));

        // Each status is paired by index with the toast that the completion broadcast must show.
        int[] statuses = {DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_FAILED};
        String[] toasts = {"다운로드를 완료하였습니다.", "다운로드가 중단되었습니다.", "다운로드가 취소되었습니다."};
        for (int i = 0; i < statuses.length; i++) {
            shadowOf(request).setStatus(statuses[i]);
            // Download id 0 is the request read above with getRequest(0).
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
            // Idling runs the completion receiver and the toast it posts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        manager.remove(0); // a removed download completes with no row left to read
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Nothing is asserted here; the test passes as long as handling this broadcast throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

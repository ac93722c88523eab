package net.lorlafen.mobile.bridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Actions the web page can request. Each arrives through one of the handlers below, chosen by
 * whether it carries nothing, a value, a key and value, or a file chooser.
 */
public interface WebEventListener {
    public static enum WebAction {
        OK,
        OPEN_QR,
        PUSH_VIEW,
        POP_VIEW,
        GO_HOME,
        GET_PUSH_TOKEN,
        IMAGE_FILE,
        IS_DEVICE,
        OPEN_URL,
        SAVE_DATA,
        LOAD_DATA,
        REMOVE_DATA,
        GET_VERSION,
        CLEAR_COOKIE,
        IS_EBIZ,
        LOGIN_KAKAO,

        LOGIN_FACEBOOK,

        DOWNLOAD_IMG,
    }

    // value와 함께 오는 경우
    void handleActionWithValue(WebAction action, String value);

    // key, value 와 함께 오는 경우
    void handleActionWithData(WebAction action, String key, String value);

    // 값 없이 오는 경우
    void handleAction(WebAction action);

    // WEB 에서 FILE 요청
    void handleFileChooser(WebAction action, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}

/*
 * Hosts a WebView inside a fragment and forwards everything the page asks for to the inherited
 * eventListener. onCreateView inflates the layout, configures the WebView's settings, installs the
 * client classes and a JavaScript bridge, then loads whatever URL setCurrentUrl stored beforehand.
 * Every bridge call from page script and every file-chooser request is passed on with its
 * arguments as a WebEventListener.WebAction, and nothing is handled here. loadPage can later
 * replace the content with a remote URL or an HTML asset, but only once onCreateView has created
 * the WebView.
 */
package net.lorlafen.mobile.fragment

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.BufferedReader
import java.io.InputStream
import net.lorlafen.mobile.R
import net.lorlafen.mobile.bridge.WebEventListener
import net.lorlafen.mobile.webview.BaseWebviewChromeClient
import net.lorlafen.mobile.webview.CommonWebview
import net.lorlafen.mobile.webview.CommonWebviewClient

/**
 * Relies on BaseFragment for eventListener, setContentsView, getContentsView and the
 * clearViewCache hook it overrides.
 */
class WebviewFragment: BaseFragment() {

    /**
     * Null until onCreateView finds it in the layout; every use goes through a safe call, so loads
     * requested before that are silently ignored.
     */
    private var webView: CommonWebview? = null
    private var downloadManager: DownloadManager? = null
    /**
     * Emptied by clearViewCache when the view is destroyed; while it is null, clearing does
     * nothing.
     */
    private var pageCache: HashMap<Any, Any>? = null

    private val logTag = "WebviewFrag"
    /**
     * Read once, by onCreateView; changing it afterwards does not reload the page, so use loadPage
     * for that.
     */
    private var currentUrl: String = ""
    private val fileRequestCode = 90
    private val permissionRequestCode = 2888
    private var downloadId = -1L

    /**
     * Must be called before the view is created, because onCreateView passes this value to
     * loadUrl; if never called, the empty string is loaded as is.
     */
    public fun setCurrentUrl(url: String) {
        currentUrl = url
    }

    /**
     * With fromAssets, url is a path inside the APK's assets, for example "html/index.html", not a
     * web address; otherwise it goes straight to loadUrl.
     */
    fun loadPage(url: String,
                 fromAssets: Boolean  = false) {
        Log.i("WEBVIEW", "open url : " + url)
        if (fromAssets) {
            try {
                val inputStream: InputStream = requireContext().assets.open(url)
                val buffered: BufferedReader = inputStream.bufferedReader()
                // use closes the reader even if readText throws; the whole file is held in memory
                // as one string.
                val html: String = buffered.use { it.readText() }
                // A null base URL gives the page about:blank as its origin, so relative links and
                // resources in the asset HTML do not resolve against the asset folder.
                webView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
            catch (e: Exception) {
                // Any failure, such as a missing asset, is only logged; the page currently shown
                // stays as it was.
                e.printStackTrace()
                Log.e(logTag, "Failed url : " + url)
            }
        } else {
            webView?.loadUrl(url)

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val view = inflater.inflate(R.layout.webview_main, container, false)
        setContentsView(view)
        // setContentsView has to run before this lookup, since the WebView is searched for in the
        // view registered there.
        webView = getContentsView().findViewById<CommonWebview>(R.id.webView)
        webView?.apply {
            // JavaScript must be enabled for the oktaApp bridge below to be callable at all.
            this.settings.setJavaScriptEnabled(true)
            this.settings.setSupportMultipleWindows(true)
            this.settings.javaScriptCanOpenWindowsAutomatically = true
            this.settings.setGeolocationEnabled(true)
            this.settings.databaseEnabled = true
            this.settings.domStorageEnabled = true
            this.settings.allowFileAccessFromFileURLs = false
            this.settings.allowUniversalAccessFromFileURLs = false
            this.settings.allowFileAccess = false
            this.settings.allowContentAccess = true
            // Every load goes to the network instead of the HTTP cache.
            this.settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            // mixedContentMode only exists from API 21; on older devices the platform default
            // applies.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            this.setWebViewClient(CommonWebviewClient(requireActivity()))
            // The chrome client is given this fragment so that file-chooser requests can reach its
            // eventListener.
            this.setWebChromeClient(FileChooserChromeClient(requireActivity(), this@WebviewFragment))
            // Each @JavascriptInterface method below can be called from page script as
            // window.oktaApp.<name>. None returns a value; each only logs and forwards its
            // arguments to eventListener with a WebAction, so any reply must reach the page
            // through the listener. If eventListener is null, the call is dropped. WebView invokes
            // these methods on a background thread, not the main thread.
            this.addJavascriptInterface(object: Any() {
                /**
                 * URL 열기를 리스너에 요청한다.
                 * @param url
                 */
                @JavascriptInterface
                fun openUrl(url: String) {
                    Log.d("Javascriptinterface","OPEN_URL")
                    eventListener?.handleActionWithValue(WebEventListener.WebAction.OPEN_URL, url)
                }

                /**
                 * 키/값 저장을 리스너에 요청한다.
                 * @param k
                 * @param v
                 */
                @JavascriptInterface
                fun saveData(k: String, v: String) {
                    Log.d("Javascriptinterface","SAVE_DATA")
                    // A key and value pair goes through handleActionWithData, while the
                    // single-argument calls use handleActionWithValue and the argument-less ones
                    // use handleAction.
                    eventListener?.handleActionWithData(WebEventListener.WebAction.SAVE_DATA, k, v)
                }

                /**
                 * 키에 해당하는 데이터 로드를 리스너에 요청한다.
                 * @param k
                 */
                @JavascriptInterface
                fun loadDate(k: String) {
                    Log.d("Javascriptinterface","LOAD_DATA")
                    eventListener?.handleActionWithValue(WebEventListener.WebAction.LOAD_DATA, k)
                }

                /**
                 * 키에 해당하는 데이터 삭제를 리스너에 요청한다.
                 * @param k
                 */
                @JavascriptInterface
                fun removeData(k: String) {
                    Log.d("Javascriptinterface","REMOVE_DATA")
                    eventListener?.handleActionWithValue(WebEventListener.WebAction.REMOVE_DATA, k)
                }

                /**
                 * Cookie 삭제를 요청한다.
                 */
                @JavascriptInterface
                fun clearCookie() {
                    Log.d("Javascriptinterface","CLEAR_COOKIE")
                    eventListener?.handleAction(WebEventListener.WebAction.CLEAR_COOKIE)
                }

                /**
                 * push token 요청 (인자 없음)
                 */
                @JavascriptInterface
                fun getPushToken() {
                    Log.d("Javascriptinterface","GET_PUSH_TOKEN")
                    eventListener?.handleAction(WebEventListener.WebAction.GET_PUSH_TOKEN)
                }

                /**
                 * 모바일 App의 버전 정보를 가져오는 명령
                 */
                @JavascriptInterface
                fun getVersion() {
                    Log.d("Javascriptinterface","GET_VERSION")
                    eventListener?.handleAction(WebEventListener.WebAction.GET_VERSION)
                }

                /**
                 * 디바이스 종류 확인 요청 (인자 없음)
                 */
                @JavascriptInterface
                fun isDevice() {
                    Log.d("Javascriptinterface","IS_DEVICE")
                    eventListener?.handleAction(WebEventListener.WebAction.IS_DEVICE)
                }

                /**
                 * Native에서 Webview위에 웹페이지 push
                 * @params : url 경로
                 */
                @JavascriptInterface
                fun pushView(url: String) {
                    Log.d("Javascriptinterface","Push view: " + url)
                    eventListener?.handleActionWithValue(WebEventListener.WebAction.PUSH_VIEW, url)
                }

                /**
                 * Native에서 Webview위에 웹페이지 pop
                 */
                @JavascriptInterface
                fun popView() {
                    Log.d("Javascriptinterface","Pop view")
                    eventListener?.handleAction(WebEventListener.WebAction.POP_VIEW)
                }

                /**
                 * Native에서 HOME 메뉴로 이동
                 */
                @JavascriptInterface
                fun goHome() {
                    Log.d("Javascriptinterface","go Home")
                    eventListener?.handleAction(WebEventListener.WebAction.GO_HOME)
                }

                /**
                 * Ebiz 여부 확인 요청 (인자 없음)
                 */
                @JavascriptInterface
                fun isEbiz() {
                    Log.d("Javascriptinterface","isEbiz")
                    eventListener?.handleAction(WebEventListener.WebAction.IS_EBIZ)
                }

                /**
                 * QR Scanner 호출 요청
                 * @params openQR type.
                 */
                @JavascriptInterface
                fun openQR(qrType: String) {
                    Log.d("Javascriptinterface","openQR type: " + qrType)
                    eventListener?.handleActionWithValue(WebEventListener.WebAction.OPEN_QR, qrType)
                }

                /**
                 * facebook 로그인
                 */
                @JavascriptInterface
                fun loginFacebook() {
                    Log.d("Javascriptinterface","loginFacebook")
                    eventListener?.handleAction(WebEventListener.WebAction.LOGIN_FACEBOOK)
                }

                /**
                 * kakao 로그인
                 */
                @JavascriptInterface
                fun loginKakao() {
                    Log.d("Javascriptinterface","loginKakao")
                    eventListener?.handleAction(WebEventListener.WebAction.LOGIN_KAKAO)
                }

                /**
                 * 이미지 다운로드
                 */
                @JavascriptInterface
                fun downloadImg(url: String) {
                    Log.d("Javascriptinterface","downloadImg")
                    eventListener?.handleActionWithValue(WebEventListener.WebAction.DOWNLOAD_IMG, url)
                }
            }, "oktaApp")

            // addJavascriptInterface runs before this first load, so the bridge is already present
            // for the initial page.
            this.loadUrl(currentUrl)
        }

        return getContentsView()

    }

    /**
     * Clears cached page data after the base class has torn down its view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        pageCache?.clear()

    }

    /**
     * Routes the page's file-input requests to the fragment's listener as IMAGE_FILE, whatever
     * file types fileChooserParams says the page accepts.
     */
    class FileChooserChromeClient(activity: Activity, private val webviewFragment: WebviewFragment): BaseWebviewChromeClient(activity) {
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            webviewFragment.eventListener?.handleFileChooser(WebEventListener.WebAction.IMAGE_FILE, filePathCallback, fileChooserParams)
            // Returning true tells WebView the request is being handled, so the listener must
            // eventually call filePathCallback.onReceiveValue, passing null to cancel, or later
            // chooser requests will not open.
            return true
        }
    }


}

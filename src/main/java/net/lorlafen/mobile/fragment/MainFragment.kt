/*
 * Hosts a WebView page and gives it a JavaScript bridge through which the page drives native
 * features: opening apps or links, stacking and closing screens, badges, key-value storage in
 * preferences, footer and toolbar state, social logins, QR scans and file downloads. onCreate
 * settles the start URL, and onCreateView configures the WebView, installs the bridge, the
 * download listener and the file chooser client, then loads that URL. Bridge calls arrive off the
 * UI thread, so most hop to it with runOnUiThread and answer the page by loading a javascript: URL
 * into the same webview. onResume and onPause tell the page about visibility and register or
 * unregister a receiver that reports only on the download whose id startDownload stored in
 * downloadId.
 */
package net.lorlafen.mobile.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import me.leolin.shortcutbadger.ShortcutBadger
import net.lorlafen.mobile.MainActivity
import net.lorlafen.mobile.R
import net.lorlafen.mobile.bridge.WebEventListener
import net.lorlafen.mobile.chat.DeviceUtil
import net.lorlafen.mobile.webview.CommonWebview
import net.lorlafen.mobile.webview.CommonWebviewClient
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder

/**
 * Several bridge methods cast the host activity to MainActivity, so this fragment must be hosted
 * by MainActivity. Nothing in this class assigns eventListener, so it stays null unless a subclass
 * sets it, and each bridge method checks it before forwarding the action.
 */
open class MainFragment : Fragment() {
    /**
     * Resolved once in onCreate; onCreateView loads it and compares it with INIT_URL to pick the
     * footer selection.
     */
    private var targetUrl: String? = null
    public lateinit var webview: CommonWebview
    protected var eventListener: WebEventListener? = null
    lateinit var contentsView: View

    private lateinit var downloadManager: DownloadManager
    /**
     * Holds the id of the newest startDownload request, replacing any earlier one; downloads
     * enqueued by the WebView download listener are not recorded, so their completion gets no
     * toast.
     */
    private var downloadId: Long = 0
    private var pendingDownloadId : Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Start URL fallback chain: the targetUrl argument, then the TARGET_URL preference, then
        // INIT_URL. For example, with no arguments and TARGET_URL empty, the INIT_URL preference
        // is loaded.
        val extras = arguments
        if (extras != null) {
            this.targetUrl = extras.getString("targetUrl")
        }
        if (this.targetUrl == null || this.targetUrl.equals("")) {
            this.targetUrl = DeviceUtil.getPreferences(requireActivity().applicationContext).getString("TARGET_URL", "")
        }
        if (this.targetUrl == null || this.targetUrl.equals("")) {
            this.targetUrl = DeviceUtil.getPreferences(requireActivity().applicationContext).getString("INIT_URL", "")
        }

        // TARGET_URL is emptied straight after use, so a value left there steers only the next
        // fragment created. commit writes synchronously before the method goes on.
        val editor = DeviceUtil.getPreferencesEditor(requireActivity())
        editor.putString("TARGET_URL", "")
        editor.commit()

        // Cached for startDownload and for the completion receiver's status query.
        downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        contentsView = inflater.inflate(R.layout.fragment_main, container,false)
        webview = contentsView.findViewById(R.id.webView)

        // The page relies on JavaScript, DOM storage and geolocation; file URL access is off while
        // content URIs stay readable, and LOAD_NO_CACHE sends every load to the network rather
        // than the HTTP cache.
        webview.settings.javaScriptEnabled = true
        webview.settings.setSupportMultipleWindows(true)
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.setGeolocationEnabled(true)
        webview.settings.databaseEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.allowFileAccessFromFileURLs = false;
        webview.settings.allowUniversalAccessFromFileURLs = false;
        webview.settings.allowFileAccess = false;
        webview.settings.allowContentAccess = true;
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.settings.mixedContentMode  = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE  //mixed contents: https 페이지의 http 이미지·미디어만 허용, http 스크립트는 차단
        }

        // The WebView client gets the activity rather than the fragment, so the activity is its
        // context.
        val webViewClient: CommonWebviewClient = CommonWebviewClient(requireActivity())
        webview.webViewClient  = webViewClient

        // The chrome client keeps the activity for launching the chooser and requesting
        // permissions, and the inflater for its context in the permission check.
        webview.webChromeClient = net.lorlafen.mobile.fragment.FileChooserClient(requireActivity(), this, inflater)

        // The object below is exposed to page scripts under the name passed after it; every
        // annotated method is callable from JavaScript with the page's arguments as given.
        webview.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            public fun openUrl(url: String) {
                Log.d("Javascriptinterface", "OPEN_URL")

                val pm = activity!!.applicationContext.packageManager
                val packageName = url
                val ai = pm.getLaunchIntentForPackage(packageName)
                if (ai != null) {
                    ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity!!.applicationContext.startActivity(ai)
                } else {
                    val linkIntent = Intent(Intent.ACTION_VIEW)
                    try {
                        linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        linkIntent.data = Uri.parse(url)
                        activity!!.applicationContext.startActivity(linkIntent)
                    } catch (e: Exception) {
                        linkIntent.data = Uri.parse("market://details?id=$url")
                        activity!!.applicationContext.startActivity(linkIntent)
                    }
                }
            }

            @JavascriptInterface
            public fun getVersion() {
                Log.d("Javascriptinterface", "GET_VERSION")
                if (eventListener != null) {
                    // Replies through setDeviceVersion with a fixed version string; loadUrl must
                    // run on the UI thread, hence the hop.
                    eventListener!!.handleAction(WebEventListener.WebAction.GET_VERSION)
                }
                activity!!.runOnUiThread(Runnable {
                    val versionName = "0.2.50"
                    webview.loadUrl("javascript:window.oktaMobile.setDeviceVersion('ANDROID', '" + versionName + "');")
                })
            }

            @JavascriptInterface
            public fun pushView(url: String) {
                Log.d("Javascriptinterface", "Push view: $url")
                bundleOf("targetUrl" to url)
                if (eventListener != null) {
                    eventListener!!.handleActionWithValue(WebEventListener.WebAction.PUSH_VIEW, url)
                }
                // Opens a new MainActivity screen with a slide animation and passes the url under
                // the targetUrl key, the same key onCreate reads from arguments.
                val options = ActivityOptions.makeCustomAnimation(requireContext(), R.anim.right_to_left, R.anim.left_to_right)
                DeviceUtil.getServiceDomain(requireActivity().applicationContext, url)
                val inte = Intent(requireContext(), MainActivity::class.java)
                inte.putExtra("targetUrl", url)
                startActivity(inte, options.toBundle())
            }

            @JavascriptInterface
            public fun popView() {
                Log.d("Javascriptinterface", "Pop view")
                if (eventListener != null) {
                    eventListener!!.handleAction(WebEventListener.WebAction.POP_VIEW)
                }
                // Finishing the host activity returns to whichever screen started it, such as one
                // opened earlier by pushView.
                requireActivity().finish()
            }

            @JavascriptInterface
            public fun setBadge(count: Int) {
                activity!!.runOnUiThread(Runnable {
                    // A positive count sets the launcher badge, so 3 shows 3. Zero or a negative
                    // count clears the badge and cancels every notification this app has posted.
                    if (count > 0) {
                        ShortcutBadger.applyCount(requireContext(), count)
                    } else {
                        ShortcutBadger.removeCount(requireContext())
                        val manager = requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        manager.cancelAll()
                    }
                })
            }

            @JavascriptInterface
            public fun setBadgeDetail(t: String, v: String) {
                // The two strings go to MainActivity.setBadgeMessage unchanged, on the UI thread.
                activity!!.runOnUiThread(Runnable {
                    (activity!! as MainActivity).setBadgeMessage(t, v)
                })
            }

            @JavascriptInterface
            public fun upgrade() {
            }

            @JavascriptInterface
            public fun loadData(k: String) {
                // Answers asynchronously: the page gets the value through its loadData callback
                // rather than as a return value.
                Log.d("Javascriptinterface", "LOAD_DATA")
                if (eventListener != null) {
                    eventListener!!.handleActionWithValue(WebEventListener.WebAction.LOAD_DATA, k)
                }

                // A missing key yields an empty string. JSONObject.quote wraps both key and value
                // in double quotes and escapes them, so a value containing a quote or newline
                // still forms a valid JavaScript string literal.
                activity!!.runOnUiThread(Runnable {
                    val preferences = DeviceUtil.getPreferences(activity!!.applicationContext);
                    val data = preferences.getString(k, "");
                    webview.loadUrl("javascript:window.oktaMobile.loadData(" + JSONObject.quote(k) + ", " + JSONObject.quote(data) + ");")
                })
            }

            @JavascriptInterface
            public fun isDevice() {
                Log.d("Javascriptinterface", "IS_DEVICE")
                if (eventListener != null) {
                    eventListener!!.handleAction(WebEventListener.WebAction.IS_DEVICE)
                }
            }

            @JavascriptInterface
            public fun isEbiz() {
                Log.d("Javascriptinterface", "isEbiz")
                if (eventListener != null) {
                    eventListener?.handleAction(WebEventListener.WebAction.IS_EBIZ)
                }
                // The answer to the page is always false.
                activity!!.runOnUiThread(java.lang.Runnable {
                    webview.loadUrl("javascript:window.oktaMobile.setIsEbiz(false);")
                })
            }

            @JavascriptInterface
            public fun saveData(k: String, v: String) {
                Log.d("Javascriptinterface", "SAVE_DATA")
                if (eventListener != null) {
                    eventListener!!.handleActionWithData(WebEventListener.WebAction.SAVE_DATA, k, v)
                }
                // Keys share one preferences store with TARGET_URL, INIT_URL and PUSH_TOKEN, which
                // this class also reads, so saving under those names changes what onCreate and
                // getPushToken see.
                activity!!.runOnUiThread(Runnable {
                    val editor = DeviceUtil.getPreferencesEditor(activity!!.applicationContext)
                    editor.putString(k, v)
                    editor.commit()
                })
            }

            @JavascriptInterface
            public fun removeData(k: String) {
                Log.d("Javascriptinterface", "REMOVE_DATA")
                if (eventListener != null) {
                    eventListener!!.handleActionWithValue(WebEventListener.WebAction.REMOVE_DATA, k)
                }
                // Removal is committed synchronously, so a later loadData for the same key returns
                // an empty string.
                activity!!.runOnUiThread(Runnable {
                    val editor = DeviceUtil.getPreferencesEditor(activity!!.applicationContext)
                    editor.remove(k)
                    editor.commit()
                })
            }

            @JavascriptInterface
            public fun clearCookie() {
                Log.d("Javascriptinterface", "CLEAR_COOKIE")
                if (eventListener != null) {
                    eventListener!!.handleAction(WebEventListener.WebAction.CLEAR_COOKIE)
                }
                // Cookie clearing is delegated to DeviceUtil on the UI thread.
                activity!!.runOnUiThread(Runnable {
                    DeviceUtil.clearCookies(activity!!.applicationContext)
                })
            }

            @JavascriptInterface
            public fun hideFooterMenu(isHide: Boolean) {
                // The footer, its selection and the toolbar belong to MainActivity; these methods
                // only forward the page's values to it.
                activity!!.runOnUiThread(java.lang.Runnable {
                    (activity!! as MainActivity).setFooterHidden(isHide)
                })
            }

            @JavascriptInterface
            public fun setFooterMenu(value: Int) {
                Log.d("Javascriptinterface", "setFooterMenu")
                activity!!.runOnUiThread(java.lang.Runnable {
                    (activity!! as MainActivity).setFooterSelection(value)
                })
            }

            @JavascriptInterface
            public fun setToolbar(type: String, title: String) {
                Log.d("Javascriptinterface", "setToolbar")
                activity!!.runOnUiThread(java.lang.Runnable {
                    (activity!! as MainActivity).updateToolbar(type, title)
                })
            }

            // The four login methods each start a login flow implemented in MainActivity; the page
            // gets no reply from here.
            @JavascriptInterface
            public fun loginFacebook() {
                Log.d("Javascriptinterface", "loginFacebook")
                activity!!.runOnUiThread(java.lang.Runnable {
                    (activity!! as MainActivity).loginWithFacebook()
                })
            }

            @JavascriptInterface
            public fun loginNaver() {
                Log.d("Javascriptinterface", "loginNaver")
                activity!!.runOnUiThread(java.lang.Runnable {
                    (activity!! as MainActivity).loginWithNaver()
                })
            }

            @JavascriptInterface
            public fun loginGoogle() {
                Log.d("Javascriptinterface", "loginGoogle")
                activity!!.runOnUiThread(java.lang.Runnable {
                    (activity!! as MainActivity).loginWithGoogle()
                })
            }

            @JavascriptInterface
            public fun loginKakao() {
                Log.d("Javascriptinterface", "loginKakao")
                activity!!.runOnUiThread(java.lang.Runnable {
                    (activity!! as MainActivity).loginWithKakao()
                })
            }

            @JavascriptInterface
            public fun goHome() {
                // CLEAR_TASK together with NEW_TASK removes every screen in the task and starts a
                // fresh MainActivity root. No targetUrl extra is passed, so the new fragment falls
                // back to TARGET_URL and then INIT_URL.
                Log.d("Javascriptinterface", "go Home")
                val options = ActivityOptions.makeCustomAnimation(requireContext(), R.anim.right_to_left, R.anim.left_to_right)
                val intent = Intent(requireContext(), MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, options.toBundle())
            }

            @JavascriptInterface
            public fun openQR(qrType: String) {
                Log.d("Javascriptinterface", "openQR type: $qrType")
                // The scan type is passed through unchanged; DeviceUtil starts the scan with the
                // activity.
                DeviceUtil.startQrScan(activity!!, qrType)
            }

            @JavascriptInterface
            public fun downloadImg(url: String) {
                Log.d("Javascriptinterface", "downloadImg")

                // Images and videos take the same path: both go through startDownload, which names
                // the file from the URL.
                activity!!.runOnUiThread(java.lang.Runnable {
                    startDownload(url);
                })
            }

            @JavascriptInterface
            public fun downloadVideo(url: String) {
                Log.d("Javascriptinterface","downloadVideo")

                activity!!.runOnUiThread(java.lang.Runnable {
                    startDownload(url);
                })
            }

            @JavascriptInterface
            public fun getPushToken() {
                Log.d("Javascriptinterface", "GET_PUSH_TOKEN")
                // Replies through setPushToken with the stored PUSH_TOKEN, or an empty string if
                // none is stored, placed between single quotes in the script.
                activity!!.runOnUiThread(Runnable {
                    var preferences = DeviceUtil.getPreferences(activity!!.applicationContext)
                    var pushToken = preferences.getString("PUSH_TOKEN", "")
                    webview.loadUrl("javascript:window.oktaMobile.setPushToken(\'$pushToken\');")
                })
            }

            @JavascriptInterface
            public fun setCustomActionButton(t: String, code : String) {
                Log.d("Javascriptinterface", "setCustomActionButton : $t, $code")
                // Only the click handler talks back to the page: each tap sends the stored code,
                // quoted, to the page's setCustomActionButton.
                activity!!.runOnUiThread(java.lang.Runnable {
                    (activity!! as MainActivity).setAddActionButton(t){
                        Log.d("Javascriptinterface", "clicked")
                        webview.loadUrl("javascript:window.oktaMobile.setCustomActionButton(${JSONObject.quote(code)});")
                    }
                })
            }

        }, "oktaApp")

        // 웹뷰 다운로드 리스너
        webview.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                // The file name comes from Content-Disposition: URL-decoded, with the attachment;
                // filename= prefix and double quotes stripped, then cut to its last path segment.
                // For example attachment; filename="report%20v1.pdf" becomes report v1.pdf, while
                // a header in any other form keeps its leftover text as the name.
                val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(url))
                val dn: DownloadManager = inflater.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val file_name: String = File(URLDecoder.decode(contentDisposition, "UTF-8").replace("attachment; filename=", "").replace("\"","")).name

                request.setMimeType(mimetype);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading File");
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(true)
                request.setTitle(file_name)
                request.allowScanningByMediaScanner()
                request.setAllowedOverMetered(true)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file goes to the public Downloads directory. The enqueue result is not
                // stored in downloadId, so the completion receiver never reports on these
                // downloads.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,  file_name);

                dn.enqueue(request);
                Toast.makeText(inflater.context, "파일이 다운로드됩니다.", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // Any failure while building or enqueuing lands here. Without write storage
                // permission a toast appears and the permission is requested with code 1004, with
                // the same toast in both branches; if the permission is already granted, the
                // failure passes without any message.
                if (ContextCompat.checkSelfPermission(inflater.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(inflater.context, "다운로드를 위해\n권한이 필요합니다.", Toast.LENGTH_LONG).show()
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            ),
                            1004
                        )
                    } else {
                        Toast.makeText(inflater.context, "다운로드를 위해\n권한이 필요합니다.", Toast.LENGTH_LONG).show()
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            ),
                            1004
                        )
                    }
                }
            }
        })

        // A null targetUrl loads an empty string. Each new page then gets the activity's custom
        // action button reset to empty with a no-op handler, and the footer shown.
        webview.loadUrl(targetUrl ?: "");
        (requireActivity() as MainActivity).setAddActionButton("", {})
        (requireActivity() as MainActivity).setFooterHidden(false)
        // Only when the loaded URL equals INIT_URL is footer selection 100 applied; other pages
        // leave the selection as MainActivity has it.
        if(DeviceUtil.getPreferences(requireActivity().applicationContext).getString("INIT_URL", "")!! == targetUrl){
            (requireActivity() as MainActivity).setFooterSelection(100)
        }
        return contentsView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView's native resources when the fragment itself is destroyed, not when
        // its view goes.
        webview.destroy()
    }

    override fun onStart() {
        super.onStart()
        Log.d("MainActivity", "onStart mainfragment")
    }

    override fun onResume() {
        super.onResume()
        // resumeTimers affects every WebView in the process, pairing with pauseTimers in onPause;
        // the page is then told through onStart that it is visible again.
        webview.onResume()
        webview.resumeTimers()
        requireActivity().runOnUiThread(Runnable {
            webview.loadUrl("javascript:window.oktaMobile.onStart();")
        })
        // 다운로드 상태를 확인하기 위한 receiver 추가
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The receiver is registered only while resumed, so a completion broadcast that arrives
        // while the fragment is paused produces no toast.
        requireContext().registerReceiver(downloadReceiver, filter)
    }

    override fun onPause() {
        // The page's onPause script is queued before JavaScript timers are paused and the WebView
        // goes to its paused state.
        requireActivity().runOnUiThread(Runnable {
            webview.loadUrl("javascript:window.oktaMobile.onPause();")
        })
        webview.pauseTimers()
        webview.onPause()
        // Unregistering matches the registration made in onResume, which the lifecycle always runs
        // before onPause.
        super.onPause()
// 다운로드 receiver를 언레지스터
        requireContext().unregisterReceiver(downloadReceiver)
    }

    // Saves the last path segment of the url into the public Downloads directory
    private fun startDownload(url: String){
        val fileName : String = url.split("/").last()

        val uri: Uri = Uri.parse(url)
        val destinationFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileName)

        val request = DownloadManager.Request(uri)
            .setTitle("Downloading Dev File")
            .setDestinationUri(Uri.fromFile(destinationFile))
            .setAllowedOverMetered(true)

        // Overwrites any earlier id, so only the most recent startDownload is matched by the
        // receiver.
        downloadId = downloadManager.enqueue(request)
    }

    companion object

    /**
     * Bridges the page's file inputs to the system chooser. The chooser result is answered by
     * MainActivity, which receives the pending callback; the permission list is shared through the
     * companion object, so setPermission changes it for every instance.
     */
    internal class FileChooserClient(activity: Activity, fragment: MainFragment, inflater: LayoutInflater) : WebChromeClient() {
        private var mFilePath: ValueCallback<Array<Uri>>? = null
        private var act : Activity? = null
        private var fg: MainFragment? = null
        private var inflater: LayoutInflater? = null

        init {
            act = activity
            fg = fragment
            this.inflater = inflater
        }

        /**
         * 웹뷰도 Intent 로 카메라, 카메라롤 등의 선택 및 접근을 하기 때문에,
         * 선택 된 항목에 따라 추가 작업이 필요하면 이곳에서 작업 해야함.
         *
         * request 객체를 선언한 부분은 API 21 이상(롤립팝 버전 이상) 부터 사용가능.
         */
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
            // Only one pending callback is kept, so a leftover one is answered with null,
            // cancelling that earlier request before it is replaced.
            if (mFilePath != null) {
                mFilePath!!.onReceiveValue(null)
            }

            // The non-null assertion makes a null callback throw here, before the try block.
            mFilePath = filePathCallback!!

            var i : Intent? = null;

            // Below API 21, i stays null, so i!! in the try block throws and the flow falls into
            // requestFilePermissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                i = fileChooserParams!!.createIntent()
            }


            /**
             * Intent OK
             * requestPermissions Permission OK
             */
            try {

                // Once the chooser is started and the callback handed to MainActivity, the field
                // is cleared so a later chooser call does not cancel the callback the activity now
                // owns.
                if(hasPermissions(inflater!!.context, perList) == true) {
                    // the activity's result (GALLERY_CODE) answers the page with the chosen file
                    act!!.startActivityForResult(i!!, StaticResource.GALLERY_CODE)
                    (act as MainActivity).setFilePathCallback(mFilePath)
                    mFilePath = null
                } else {
                    requestFilePermissions()
                }
            } catch (e: Exception) {
                requestFilePermissions()
            }
            return true
        }

        /**
         * Answers any pending callback with null and asks for the current perList under
         * PERMISSION_FILEUP.
         */
        fun requestFilePermissions() {
            // the page gets no file now and may ask again once the permissions are granted
            mFilePath?.onReceiveValue(null)
            mFilePath = null
            ActivityCompat.requestPermissions(act!!, perList, StaticResource.PERMISSION_FILEUP)
        }


        /**
         * Returns true without checking below API 23, where the runtime check is skipped. From API
         * 23 it returns false at the first permission not granted; an empty array gives true.
         */
        private fun hasPermissions(context: Context, per: Array<String>):Boolean{
            if (per != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (perm in per) {
                    val  sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt < 23) {
                        if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                            // 만약 권한이 없다면 "권한 없음" 거절
                            return false
                        }
                    } else if (sdkInt >= 23) {
                        if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                            return false
                        }
                    }
                }
            }
            return true
        }

        /**
         * Replaces the shared list for all instances, so later file chooser checks use it too, and
         * requests it under PERMISSION_OTHER.
         */
        fun setPermission(permissions: Array<String>) {
            perList = permissions
            ActivityCompat.requestPermissions(act!!, perList!!, StaticResource.PERMISSION_OTHER)
        }

        companion object {
            /**
             * Starts as StaticResource.FILE_UP, the list checked before each file chooser launch.
             */
            internal var perList = StaticResource.FILE_UP
        }
    }

    /**
     * 브로드캐스트 리시버를 등록하고 다운로드가 완료되면 호출
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast without an id extra yields -1, which cannot match an id returned by
            // enqueue, so it is ignored.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val downloadId = this@MainFragment.downloadId

            if (id != null && downloadId == id) {
                // 다운로드가 완료됨
                val query = DownloadManager.Query().apply {
                    setFilterById(id)
                }

                val cursor = downloadManager.query(query)
                // No row for the id is read as a removed or cancelled download, and the receiver
                // returns without a message.
                if (!cursor.moveToFirst()) {
                    // 다운로드가 삭제되었거나 취소됨
                    cursor.close()
                    return
                }

                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)

                val status = cursor.getInt(statusIndex)
                val reason = cursor.getInt(reasonIndex)

                cursor.close()

                // 상태에 따른 처리
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // 다운로드 성공 처리
                        Toast.makeText(requireContext(), "다운로드를 완료하였습니다.",Toast.LENGTH_SHORT).show()
                    }
                    DownloadManager.STATUS_PAUSED -> {
                        // 다운로드 일시정지 처리
                        Toast.makeText(requireContext(), "다운로드가 중단되었습니다.",Toast.LENGTH_SHORT).show()
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        // 다운로드 진행 중 처리
                    }
                    DownloadManager.STATUS_FAILED -> {
                        // 다운로드 실패 처리
                        Toast.makeText(requireContext(), "다운로드가 취소되었습니다.",Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

}

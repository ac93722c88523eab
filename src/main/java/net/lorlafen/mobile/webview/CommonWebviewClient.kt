package net.lorlafen.mobile.webview

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Base [WebViewClient] class with implementation required by [WebView].
 * [WebViewClient]를 상속 받은 기본클래스. [WebView]에 필수적으로 구현 필요한 구현체.
 *
 * @param activity Activity instance that uses its [WebView]
 */
class CommonWebviewClient(private var activity: Activity) : WebViewClient() {
    private val logTag = "CommonWebviewClient"

    /**
     * URL processing that cannot be handled by [WebView]
     */
    fun handleUrl(view: WebView?, url: String): Boolean {
        val intent: Intent

        if (url.startsWith("tel:")) {
            intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(url)
        } else if (url.startsWith("mailto:")) {
            // These schemes are swallowed: the WebView does not navigate and no app is opened.
            return true
        } else if (url.startsWith("okta-mobile:")) {
            return true
        } else if (url.startsWith("okta-ebiz:")) {
            return true
        } else if (url.startsWith("sms:")) {
            // ACTION_SENDTO with the sms: URI opens a messaging app addressed to that number.
            intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
        } else if (url.startsWith("intent:")) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                // a web link may only open what a browser could: no named component or selector
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null

                // Intents without a package are dropped but still reported as handled.
                intent.`package`?.let {
                    val packageManager = activity.packageManager
                    val intentPkg = packageManager.getLaunchIntentForPackage(it)

                    if (intentPkg != null) {
                        activity.startActivity(intent)
                    } else {
                        // App not installed: open its store page instead
                        val uri = Uri.parse("market://details?id=${intent.`package`!!}")
                        val marketIntent = Intent(Intent.ACTION_VIEW, uri)
                        activity.startActivity(marketIntent)
                    }

                }
                return true
            } catch (e: Exception) {
                // If parsing or launching fails, false is returned, and the WebView itself tries
                // to load the intent: URL.
                e.printStackTrace()
                return false
            }
        } else {
            return false
        }
        activity.startActivity(intent)
        return true
    }

    /**
     * Legacy error callback; only passed on to the default handling.
     *
     * @param view [WebView] instance of occurred
     * @param errorCode [WebView] error code
     * @param description [WebView] error message
     * @param failingUrl [WebView] URL Address of the occurred error message
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * Error processing received from [WebView]
     * Added '@TargetApi' because 'M' or Greater API supported.
     *
     * @param view [WebView] instance of occurred
     * @param request [WebView] error messages occurred when accessing a resource.
     * @param error [WebView] Extended error message occurred when accessing a resource.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        Log.e(logTag, error?.description as String)
    }

    /**
     * Received an HTTP error from [WebView].
     *
     * @param view [WebView] instance of occurred
     * @param request [WebView] error messages occurred when accessing a resource.
     * @param errorResponse [WebView] Http response for requesting when error occurred
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        // reasonPhrase may be null, so an empty string is logged instead.
        val phraseMessage = errorResponse?.reasonPhrase ?: ""
        Log.e(logTag, phraseMessage)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        Log.e(logTag, "onReceivedSslError")
    }

    /**
     * Perform URL processing that cannot be handled by [WebView]
     *
     * @param view Instance of [WebView] to which URL will be loaded
     * @param request [WebView] Resource Request Information
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
            if (request != null) {
                val url = request.url.toString()
                handleUrl(view, url)
            } else {
                // With no request there is no URL to check, so the WebView loads it as usual.
                false
            }

    /**
     * Perform URL processing that cannot be handled by [WebView]
     *
     * @param view Instance of [WebView] to which URL will be loaded
     * @param url The URL you want to connect to [WebView].
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = if (url != null) handleUrl(view, url) else false
}

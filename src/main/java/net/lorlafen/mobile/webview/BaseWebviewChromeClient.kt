/*
 * Supplies the web page's browser-side behaviour for an Activity's WebView. handleUrl sends tel:,
 * sms: and intent: links to other apps, swallows a few other schemes, and returns false so that
 * the WebView loads anything else itself. onCreateWindow puts each page-opened window in a
 * full-screen Dialog with its own WebView, whose links also go through handleUrl and whose close
 * request dismisses the dialog. JavaScript alert and confirm calls appear as non-cancelable
 * AlertDialogs, and the small listener classes settle the JsResult from the button the user taps.
 */
package net.lorlafen.mobile.webview

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import net.lorlafen.mobile.R

/**
 * Base class of [WebChromeClient] that contains commonly required processing.
 *
 * @param activity Activity instance that uses its [WebView]
 */
abstract class BaseWebviewChromeClient(val activity: Activity) : WebChromeClient() {
    private val logTag = "WebviewChromeClient"

    /**
     * URL processing that cannot be handled by [WebView]
     */
    fun handleUrl(view: WebView?, url: String): Boolean {
        // Only the tel: and sms: branches assign intent; every other branch returns first, so the
        // shared startActivity at the end runs just for those two.
        val intent: Intent

        if (url.startsWith("tel:")) {
            // For example, "tel:0123" opens the dialer with the number filled in but does not
            // place the call.
            intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(url)
        } else if (url.startsWith("mailto:")) {
            // Returning true stops the WebView from loading these schemes, and nothing is
            // launched.
            return true
        } else if (url.startsWith("okta-mobile:")) {
            return true
        } else if (url.startsWith("okta-ebiz:")) {
            return true
        } else if (url.startsWith("sms:")) {
            intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
        } else if (url.startsWith("intent:")) {
            try {
                // A malformed intent: URI makes parseUri throw; the catch below then returns
                // false.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                // a web link may only open what a browser could: no named component or selector
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null

                // With no package named, nothing is launched, yet the method still returns true,
                // so the WebView leaves the link alone.
                intent.`package`?.let { pkg ->
                    val packageManager = activity.packageManager
                    // A null launch intent counts here as "not installed", which sends the user to
                    // the store page.
                    val intentPkg = packageManager.getLaunchIntentForPackage(pkg)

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
                e.printStackTrace()
                return false
            }
        } else {
            // false hands http(s) and other plain links back to the WebView to load.
            return false
        }
        activity.startActivity(intent)
        return true
    }

    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        Log.d(logTag, "[$sourceID] :$lineNumber -> $message")
    }

    override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
        Log.d(logTag, "[${cm?.messageLevel()?.name}] ${cm?.sourceId()}:${cm?.lineNumber()} -> ${cm?.message()}")
        // false keeps the default console handling after the message is logged.
        return false
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // The popup gets its own WebView on the activity context, with JavaScript enabled.
        val newView = WebView(activity)
        newView.settings.javaScriptEnabled = true

        val newDialog = Dialog(activity)
        newDialog.setContentView(newView)

        newDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        newDialog.show()

        // When the popup page closes its window, onCloseWindow dismisses the hosting dialog.
        newView.webChromeClient = DialogCloseChromeClient(newDialog)
        newView.webViewClient = object : WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                    handleUrl(view, request?.url.toString())

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                    handleUrl(view, url)
        }

        // Setting the new view on the transport and sending resultMsg hands the popup to the
        // opening page; returning true reports that a window was created.
        val transport = resultMsg?.obj as WebView.WebViewTransport
        transport.webView = newView
        resultMsg?.sendToTarget()
        return true
    }

    override fun onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt()
        Log.d(logTag, "onGeolocationPermissionsHidePrompt")
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // Grants geolocation to this origin without keeping the grant, so later requests prompt
        // through here again.
        callback?.invoke(origin, true, false)
        Log.d(logTag, "onGeolocationPermissionsShowPrompt")
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val builder = AlertDialog.Builder(view?.context)
        // The dialog cannot be dismissed without a button, so every alert ends with confirm() and
        // the page's script is released.
        builder.setTitle("알림")
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, AlertOkListener(result))
                .setCancelable(false)
                .create()
                .show()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val builder = AlertDialog.Builder(view?.context)
        // OK resolves window.confirm() as true through confirm(), and Cancel resolves it as false
        // through cancel().
        builder.setTitle("확인")
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, ConfirmOkListener(result))
                .setNegativeButton(R.string.btn_cancel, ConfirmCancelListener(result))
                .setCancelable(false)
                .create()
                .show()
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }

    /**
     * Holds the dialog created in onCreateWindow so that the popup's close request can dismiss it.
     */
    class DialogCloseChromeClient(private val dialog: Dialog) : WebChromeClient() {
        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
            dialog.dismiss()
        }
    }

    private class AlertOkListener(private val result: JsResult?) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            result?.confirm()
        }
    }

    private class ConfirmOkListener(private val result: JsResult?) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            result?.confirm()
        }
    }

    private class ConfirmCancelListener(private val result: JsResult?) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            result?.cancel()
        }
    }
}

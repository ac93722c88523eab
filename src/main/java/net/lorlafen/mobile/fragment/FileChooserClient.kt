/*
 * Hands WebView file-picker requests to the hosting activity, which must be a MainActivity (the
 * cast throws otherwise); it opens its chooser for an image-file action with the WebView's
 * callback and parameters.
 */
package net.lorlafen.mobile.fragment

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import net.lorlafen.mobile.MainActivity
import net.lorlafen.mobile.bridge.WebEventListener
import net.lorlafen.mobile.webview.BaseWebviewChromeClient

class FileChooserClient internal constructor(
    activity: Activity,
    private val fragment: MainFragment,
    private val inflater: LayoutInflater
) :
    BaseWebviewChromeClient(activity) {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        (activity!! as MainActivity).openFileChooser(
            WebEventListener.WebAction.IMAGE_FILE,
            filePathCallback,
            fileChooserParams
        )
        // Returning true claims the request, so the callback passed on must be invoked later, with
        // null to cancel.
        return true
    }
}

/*
 * Groups stateless Android helpers in one object: an authorized POST call, a runtime permission
 * request, cookie clearing, access to one private preferences file, and launching the QR scan
 * screen. postRequest and getServiceDomain both read that preferences file through getPreferences,
 * so they depend on the TOKEN and SERVICE_DOMAIN keys being stored there. startQrScan first runs
 * requestPermissions, whose listener sends the user to the app's settings page when a rationale is
 * due. Errors inside the connection are logged and turned into a null result rather than thrown.
 */
package net.lorlafen.mobile.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.Toast
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import net.lorlafen.mobile.activity.QRActivity
import net.lorlafen.mobile.ExtensionsKt.showToast
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object DeviceUtil {
    private var TAG : String = "DeviceUtil"

    /**
     * Sends body as a POST with the stored TOKEN in the Authorization header. It returns the whole
     * response body with its line breaks removed, because readLine drops them and the lines are
     * appended directly. Returns null when anything inside the try fails. A malformed url throws
     * before the try is reached. This is blocking network I/O, so on the main thread Android
     * rejects it and the result is null.
     */
    fun postRequest(activity: Context, url: String, body: String?): String? {
        val prefs = getPreferences(activity)
        // A missing token yields an empty string, so the header still goes out with only its
        // prefix.
        val token = prefs.getString("TOKEN", "")
        val requestUrl = URL(url)
        var response: String? = null
        try {
            val urlconn = requestUrl.openConnection() as HttpURLConnection
            urlconn.requestMethod = "POST"
            urlconn.doOutput = true
            urlconn.addRequestProperty("Authorization", "OKTA_MOBILE ${token}")

            if (body != null)  {
                val wr = OutputStreamWriter(urlconn.outputStream)
                wr.write(body)
                wr.flush()
            }
            Log.d(TAG,"URL : $url")
            // Reading responseCode sends the request, so the body must be written before this
            // line.
            val resStatuscd = urlconn.responseCode
            Log.d(TAG, "Response Code : $resStatuscd")
            // For HttpURLConnection, inputStream throws on 4xx and 5xx statuses, and the outer
            // catch turns that into a null result.
            val ins = BufferedReader(InputStreamReader(urlconn.inputStream))
            try {
                val sb = StringBuffer()
                var line = ins.readLine()
                while(line != null){
                    sb.append(line)
                    line = ins.readLine()
                }
                response = sb.toString()
                println("Response : $sb")
            } catch(ex: Throwable) {
                Log.e(TAG, ex.localizedMessage)
            } finally {
                ins.close()
            }
        } catch(ex: Throwable) {
            Log.e(TAG, ex.localizedMessage)
        }
        return response
    }

    /**
     * Asks for camera, phone call, external storage read and write, and network-state permissions
     * in one Dexter check. Results go to PermissionListener, which ignores the finished report and
     * reacts only when a rationale should be shown.
     */
    fun requestPermissions(activity: Activity) {
        Dexter.withContext(activity)
            .withPermissions(Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission.ACCESS_NETWORK_STATE")
            .withListener(PermissionListener(activity))
            .check()
    }

    class PermissionListener(private val activity: Activity) : MultiplePermissionsListener {
        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        }

        /**
         * Runs on the UI thread so the toast and the activity start can happen. It shows a message
         * asking the user to allow permissions, then opens this app's system details page, with
         * the package URI built from the package name and request code 101.
         */
        override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
            activity.runOnUiThread(Runnable {
                showToast(activity, "권한을 허용해 주시기 바랍니다.")
                var settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", activity.applicationContext.getPackageName(), null)
                settingsIntent.data = uri
                activity.startActivityForResult(settingsIntent, 101)
                // the user grants them in the settings: this request ends so that a later check can run
                token.cancelPermissionRequest()
            })
        }
    }



    /**
     * 쿠키 삭제
     */
    fun clearCookies(activity: Context) {
        // API 22 and up clear cookies asynchronously (null callback) and flush to persist the
        // change. Older versions must go through CookieSyncManager, which is started before the
        // removal and synced after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "Using clearCookies code for API >=${Build.VERSION_CODES.LOLLIPOP_MR1}")
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            Log.d(TAG, "Using clearCookies code for API <${Build.VERSION_CODES.LOLLIPOP_MR1}")
            val cookieSyncMngr = CookieSyncManager.createInstance(activity)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    /**
     * Every caller in this object shares this single private preferences file, which holds TOKEN
     * and SERVICE_DOMAIN.
     */
    fun getPreferences(activity: Context) : SharedPreferences {
        return activity.getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
    }

    fun getPreferencesEditor(activity: Context) : SharedPreferences.Editor {
        return getPreferences(activity).edit();
    }

    fun getServiceDomain(ctx: Context, url: String): String? {
        if(!url!!.startsWith("http://") && !url!!.startsWith("https://") ) {
            return getPreferences(ctx).getString("SERVICE_DOMAIN", "")
        } else
            return ""
    }

    /**
     * The result comes back to activity's onActivityResult with request code 90. The qtype extra
     * carries qType, which may be null.
     */
    fun startQrScan(activity: Activity, qType:String?) {
        requestPermissions(activity)
        Log.i(TAG, "Check permission!")
        val i = Intent(activity, QRActivity ::class.java)
        i.putExtra("qtype", qType)
        activity.startActivityForResult(i, 90)
    }

    fun showToast(txt: String, activity: Context) {
        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show()
    }

}

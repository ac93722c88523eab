/*
 * Receives Firebase Cloud Messaging pushes, saves each push type and its data in the app
 * preferences, and shows a notification that opens MainActivity with the same two values as
 * extras. onMessageReceived filters the message and writes the values before it calls
 * sendNotification. sendNotification picks a vibrating or a silent channel from the ALERT_VIBRATE
 * preference. onNewToken stores every new registration token under PUSH_TOKEN in the same
 * preferences.
 */
package net.lorlafen.mobile.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.lorlafen.mobile.MainActivity
import net.lorlafen.mobile.R
import net.lorlafen.mobile.chat.DeviceUtil

class OktaFirebaseMessagingService : FirebaseMessagingService() {
    private val logTag = "FcmMessagingService"

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message received.
     */

    private fun sendNotification(remoteMessage: RemoteMessage) {

        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity is brought to the top and gets the
        // intent through onNewIntent instead of being created again.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val data = remoteMessage.data
        val pushType: String?
        val typeData:String?
        if (data != null) {
            pushType = remoteMessage.data["PUSH_TYPE"]
            typeData = remoteMessage.data["PUSH_TYPE_DATA"]
            // A missing key puts a null extra, so the activity sees the same absent values that
            // were written to the preferences.
            intent.putExtra("PUSH_TYPE", pushType)
            intent.putExtra("PUSH_TYPE_DATA", typeData)
            Log.d(logTag,
                "sendNotification Push Type: " + pushType + ", typeData: " + typeData)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest message.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        val messageBody = remoteMessage.notification?.body
        val defaultChannelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val prefs: SharedPreferences? = DeviceUtil.getPreferences(applicationContext)
        // Only the exact value Y turns vibration on. A missing preferences object or key gives the
        // empty default and the silent channel.
        val vibrate = "Y" == prefs?.getString("ALERT_VIBRATE","")
        // A channel keeps the vibration it was made with: without vibration the notifications go to a channel of their own
        val channelId = if (vibrate) defaultChannelId else defaultChannelId + "_no_vibration"

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                "OktaMobileChannel",
                NotificationManager.IMPORTANCE_HIGH)
            channel.description = "This is OktaMobile channel"
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(vibrate)
            channel.setShowBadge(true)
            // Android reads the entries as alternating off and on times in milliseconds: wait
            // 1000, vibrate 1000, pause 1000, vibrate 1000, pause 1000.
            channel.vibrationPattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
            channel.enableVibration(vibrate)
            notificationManager.createNotificationChannel(channel)
        }

        val notificationBuilder = NotificationCompat
            .Builder(this, channelId)
            .setLargeIcon(BitmapFactory.decodeResource(
                resources, R.drawable.ic_stat_name))
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("The World-OKTA")
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        if(vibrate)
            // Before Oreo the channel id has no effect, so vibration must also be set on the
            // builder itself.
            notificationBuilder.setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))

        // The fixed id 0 makes each new notification replace the one still shown.
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(logTag, "From: " + remoteMessage.from)
            Log.d(logTag, "Notification Message Body: " + remoteMessage.notification?.body)
            val pushType = remoteMessage.data["PUSH_TYPE"]
            val typeData = remoteMessage.data["PUSH_TYPE_DATA"]
            // A null push type also passes this test. Only PUSH_CLEAR messages are dropped, with
            // nothing stored and no notification.
            if (!("PUSH_CLEAR".equals(pushType))) {
                val editor = DeviceUtil.getPreferencesEditor(this@OktaFirebaseMessagingService)
                editor.putString("PUSH_TYPE",pushType)
                editor.putString("PUSH_TYPE_DATA",typeData)
                // commit writes synchronously, so the values are saved before the notification
                // that can open MainActivity is posted.
                editor.commit()
                sendNotification(remoteMessage)
            }
        } else {
            // Data-only messages arrive here and produce neither stored values nor a notification.
            Log.d(logTag, "RemoteMessage is Empty")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(logTag, "New token: $token ")
        val editor = DeviceUtil.getPreferencesEditor(this)
        editor.putString("PUSH_TOKEN", token)
        // commit writes synchronously, so the new token is on disk before this call returns.
        editor.commit()
    }
}

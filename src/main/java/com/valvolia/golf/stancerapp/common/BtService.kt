/*
 * Service whose only work is posting a silent status notification that opens MainActivity when
 * tapped. Each start command recreates the channel, builds the notification and calls
 * startForeground; it offers no binding and holds no state.
 */
package com.valvolia.golf.stancerapp.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.valvolia.golf.stancerapp.MainActivity
import com.valvolia.golf.stancerapp.R

//通知のための振る舞い
class BtService : Service() {

    override fun onCreate() {

    }
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //通知
        val CHANNEL_ID = "channelId1"

        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases. Tapping the
        // notification opens the app.
        val notificationIntent = PendingIntent.getActivity(
                this,
                0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Creating a channel whose id already exists keeps the importance, sound and vibration it
        // was first registered with, so edits here do not reach installed copies.
        val channel = NotificationChannel(CHANNEL_ID, "channelName1", NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableVibration(false)          // バイブレーションしない
        channel.setSound(null, null)            // サウンドしない
        channel.enableLights(false)             // ライトもしない

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.push_icon)
                .setContentTitle("バックグラウンド実行中")
                .setContentText("Bluetooth接続中です")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(notificationIntent)
                .build()
        // Notification id 1 is reused on every start, so repeated starts replace the same
        // notification instead of stacking new ones.
        startForeground(1, notification)


        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which this method tolerates because it never reads the intent.
        return START_STICKY
    }

}

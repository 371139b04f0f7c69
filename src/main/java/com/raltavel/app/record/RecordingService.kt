/*
 * Keeps the app alive as a foreground service while the recorder is busy. Each start posts an
 * ongoing low-importance notification that opens MainActivity, picks the foreground type from the
 * "video" extra, and takes a partial wake lock and a Wi-Fi lock on the first start only. A
 * coroutine watches the recorder's state and stops the service once recording has ended. onDestroy
 * then releases both locks and cancels that coroutine. Callers start it through start(), which
 * sets the extra.
 */
package com.raltavel.app.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import com.raltavel.app.InoteApplication
import com.raltavel.app.MainActivity
import com.raltavel.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RecordingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    private val CHANNEL = "recording"
    private val NOTIFICATION = 4101

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW))
        val pi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.recording_title))
            .setContentText(getString(R.string.recording_text))
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
        startForeground(
            NOTIFICATION,
            notification,
            // microphone, plus the camera for video captures
            if (intent?.getBooleanExtra("video", false) == true) 0xC0 else 0x80,
        )
        // Only the first start acquires this lock, and later starts reuse it. The timeout is 25 ×
        // 60 × 60 000 ms = 90 000 000 ms, or 25 hours, so the lock lapses on its own if onDestroy
        // never runs.
        if (wake == null) {
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raltavel:recording")
                .apply { acquire(25 * 60 * 60_000L) }
        }
        // This lock has no timeout, so only onDestroy releases it.
        if (wifi == null) {
            @Suppress("DEPRECATION")
            wifi = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "raltavel:upload")
                .apply { acquire() }
        }
        val recorder = (application as InoteApplication).graph.recorder
        scope.launch {
            // The service stops only on a move out of Starting, Recording or Finishing. A
            // non-recording state seen before recording begins leaves wasRecording false, so the
            // service keeps running.
            var wasRecording = false
            recorder.state.collect { s ->
                val recording = s is RecState.Starting ||
                    s is RecState.Recording || s is RecState.Finishing
                if (recording) wasRecording = true else if (wasRecording) stopSelf()
            }
        }
        // If the process is killed, the system does not recreate the service without a caller's
        // intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Each release is wrapped, so one failure cannot skip the other release or the scope
        // cancel.
        runCatching { wake?.takeIf { it.isHeld }?.release() }
        runCatching { wifi?.takeIf { it.isHeld }?.release() }
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context, video: Boolean = false) {
            context.startForegroundService(
                Intent(context, RecordingService::class.java).putExtra("video", video),
            )
        }
    }
}

package service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.swordfish.lemuroid.lib.library.db.entity.Game
import gba.game.emulator.metaverse.R

/**
 * Keeps the app in the foreground while a game runs: [start] starts [ForegroundService], which
 * shows a notification with the game's title, and [stop] ends it.
 */
class GameService(private val context: Context) {

    fun start(game: Game) {
        val intent = Intent(context, ForegroundService::class.java).putExtra(EXTRA_TITLE, game.title)
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop() {
        context.stopService(Intent(context, ForegroundService::class.java))
    }

    class ForegroundService : Service() {
        override fun onBind(intent: Intent?): IBinder? = null

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            startForeground(NOTIFICATION_ID, notification(intent?.getStringExtra(EXTRA_TITLE)))
            return START_NOT_STICKY
        }

        private fun notification(title: String?): Notification {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(CHANNEL_ID, getString(R.string.game_service_channel), NotificationManager.IMPORTANCE_LOW)
                getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            }
            return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title ?: getString(R.string.game_service_channel))
                .setOngoing(true)
                .build()
        }
    }

    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val CHANNEL_ID = "game_service"
        private const val NOTIFICATION_ID = 1002
    }
}

/*
 * Keeps one MediaPlayer alive in a foreground service and is driven only by intents. ACTION_PLAY
 * replaces the player with one for the given URL and starting position. ACTION_TOGGLE pauses or
 * resumes it, and ACTION_STOP stops the service. The other commands end by posting the foreground
 * notification again; its two buttons are PendingIntents that send ACTION_TOGGLE and ACTION_STOP
 * back to onStartCommand. The prepared flag is shared between the prepare callback and the toggle,
 * so pause and start never reach a player that is still buffering.
 */
package com.norvario.core.features.audio_playlist

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norvario.core.R

/** Plays a song in the foreground after the audio playlist is left; its notification pauses, resumes and stops it. */
class AudioPlayerService : Service() {
    private var player: MediaPlayer? = null
    /**
     * False from each ACTION_PLAY until its prepare callback runs.
     */
    private var prepared = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                // The previous song's player is released before the new one is built, so two never
                // play at once.
                player?.release()
                prepared = false
                // Prepared off the main thread: it plays, and the notification offers Pause, once buffered
                player = runCatching {
                    MediaPlayer().apply {
                        setDataSource(this@AudioPlayerService, Uri.parse(intent.getStringExtra("audioURL")))
                        setOnPreparedListener {
                            prepared = true
                            seekTo(intent.getIntExtra("audioCurrentMilli", 0))
                            start()
                            startForeground(1, notification())
                        }
                        prepareAsync()
                    }
                }.getOrNull()
            }
            // Does nothing while buffering or when the player could not be built. For example, a
            // toggle during buffering leaves the notification reading Play.
            ACTION_TOGGLE -> player?.takeIf { prepared }?.let { if (it.isPlaying) it.pause() else it.start() }
            ACTION_STOP -> {
                // Returns before the notification is posted again below.
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Reached after PLAY, TOGGLE or an unknown action. After PLAY the label reads Play until
        // buffering ends; after a toggle it shows the new state.
        startForeground(1, notification())
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun notification() = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.androidappicon)
        .setContentTitle("Audio playlist")
        .addAction(0, if (player?.isPlaying == true) "Pause" else "Play", action(ACTION_TOGGLE))
        .addAction(0, "Stop", action(ACTION_STOP))
        .build().also {
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("Audio").build())
        }

    /**
     * Each action gets its own request code, taken from its name.
     */
    private fun action(name: String) = PendingIntent.getService(this, name.hashCode(),
        Intent(this, AudioPlayerService::class.java).setAction(name), PendingIntent.FLAG_IMMUTABLE)

    companion object {
        const val ACTION_PLAY = "com.example.action.PLAY"
        const val ACTION_TOGGLE = "com.example.action.TOGGLE"
        const val ACTION_STOP = "com.example.action.STOP"
        private const val CHANNEL = "audio_playlist"
    }
}

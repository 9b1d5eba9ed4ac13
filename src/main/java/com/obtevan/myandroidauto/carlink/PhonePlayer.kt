package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import org.json.JSONObject
import kotlin.math.pow

// Plays the phone-side music stream from the local server and exposes it as a
// MediaSession, so it shows in the system media panel and keeps playing with
// the screen off.
class PhonePlayer(
    private val context: Context,
    private val session: CarSession,
    private val onActiveChanged: () -> Unit,
) {
    /**
     * True only while a player exists; it flips with create and release, each time calling
     * onActiveChanged.
     */
    var active = false
        private set
    var mediaSession: MediaSession? = null
        private set
    private var player: ExoPlayer? = null

    private val main = Handler(Looper.getMainLooper())
    private var currentStream: String? = null
    /**
     * -1 means no epoch applied, so the first epoch received always counts as new.
     */
    private var appliedEpoch = -1
    private var lastWant = false
    /**
     * 0 means playback is not allowed. Otherwise it holds an elapsedRealtime value or the
     * phoneStartAt value that allowed it.
     */
    private var allowedSince = 0L
    private var handledStart = 0L
    private var endedReported = false
    private var lastReportAt = 0L

    private val tick = object : Runnable {
        override fun run() {
            sync()
            // Reposts itself every 300 ms until stop removes it.
            main.postDelayed(this, TICK_MS)
        }
    }

    /**
     * The let drops the Boolean from post, so start returns Unit.
     */
    fun start() = main.post(tick).let { }

    fun stop() {
        main.removeCallbacks(tick)
        release()
    }

    private fun sync() {
        // Set before any early return, so the session flag is refreshed on every tick.
        session.phonePlaying = active && lastWant

        // Audio routed to the car: the car owns playback, so the phone player stands down.
        val routedToCar = session.isCarConnected() && session.getOutput() == "car"
        if (routedToCar) {
            // Report the last position before letting go.
            if (active) { report(false); release() }
            allowedSince = 0L
            handledStart = session.phoneStartAt
            return
        }

        // Car connected with audio routed to the phone: allow playback from now on.
        if (session.isCarConnected() && session.getOutput() == "phone" && allowedSince == 0L) {
            allowedSince = SystemClock.elapsedRealtime(); handledStart = session.phoneStartAt
        }

        // A phone start newer than the last one handled allows playback from it.
        val start = session.phoneStartAt
        // Only a strictly newer start counts, so the same phoneStartAt is never handled twice.
        if (start > handledStart) { handledStart = start; allowedSince = start }

        if (allowedSince == 0L) { if (active) release(); return }

        apply(session.musicJson())
        val p = player ?: return
        // Periodic position report while playing, keyed off our own play state.
        if (lastWant && p.playbackState == Player.STATE_READY &&
            SystemClock.elapsedRealtime() - lastReportAt > REPORT_MS
        ) report(false)
    }

    private fun apply(music: JSONObject) {
        val item = music.optJSONObject("item")
        val want = music.optBoolean("playing")
        if (item == null) { release(); return }
        // No player is built just to sit paused. One is built once a track should play.
        if (player == null && !want) return
        val p = player ?: create()
        // Volume and mute are applied on every call, even when the track and epoch are unchanged.
        p.volume = if (music.optBoolean("muted")) 0f else gain(music.optInt("volume", 100))

        val epoch = music.optInt("epoch")
        val stream = LOCAL_BASE + item.optString("stream")
        val pos = music.optLong("positionMs")

        // A new track to play: build it and honour the play state right away
        // rather than waiting for another state change.
        if (stream != currentStream) {
            val meta = MediaMetadata.Builder()
                .setTitle(item.optString("title"))
                .setArtist(item.optString("artist"))
                .setAlbumTitle(item.optString("album"))
                .build()
            // The track starts at the session's position instead of zero.
            p.setMediaItem(MediaItem.Builder().setUri(stream).setMediaMetadata(meta).build(), pos)
            p.prepare()
            currentStream = stream
            appliedEpoch = epoch
            endedReported = false
            p.playWhenReady = want
            lastWant = want
            return
        }

        // Same track with a new epoch: move the cursor without a reload.
        if (epoch != appliedEpoch) {
            p.seekTo(pos)
            appliedEpoch = epoch
            endedReported = false
            p.playWhenReady = want
            lastWant = want
            return
        }

        // A pause or resume for the current track.
        if (want != lastWant) { p.playWhenReady = want; lastWant = want }
    }

    private fun create(): ExoPlayer {
        // Stream through the local server. Longer connect/read timeouts than
        // the defaults, and redirects across protocols are followed.
        val factory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(45_000)
            .setAllowCrossProtocolRedirects(true)
        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(context, factory))
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            // Hold wake and Wi-Fi locks while playing so the stream keeps
            // going with the screen off.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        p.addListener(object : Player.Listener {
            // The player paused itself (audio focus lost or audio becoming
            // noisy): reflect it as a pause in the session.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only focus loss and noisy audio count. Changes made by apply arrive with other
                // reasons and are ignored here.
                val sustainedPause = !playWhenReady &&
                    (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                     reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)
                if (sustainedPause) {
                    lastWant = false
                    report(false)
                    session.pause()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                session.phoneBuffering = playbackState == Player.STATE_BUFFERING
                // Guards against reporting the same end twice. The flag is cleared on a new track
                // or a new epoch.
                if (playbackState == Player.STATE_ENDED && !endedReported) {
                    endedReported = true
                    report(true)
                    // Re-evaluate now instead of waiting for the next tick.
                    main.post { sync() }
                }
            }
        })
        player = p
        val commands = object : ForwardingPlayer(p) {
            // Play and skip call markPhoneStart before the session command. Pause and seek do not.
            override fun play() = command { session.markPhoneStart(); session.resume() }
            override fun pause() = command { session.pause() }
            override fun seekToNext() = command { session.markPhoneStart(); session.next() }
            override fun seekToNextMediaItem() = command { session.markPhoneStart(); session.next() }
            override fun seekToPrevious() = command { session.markPhoneStart(); session.previous() }
            override fun seekToPreviousMediaItem() = command { session.markPhoneStart(); session.previous() }
            override fun seekTo(positionMs: Long) = command { session.seek(positionMs) }
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon().addAll(
                    Player.COMMAND_PLAY_PAUSE,
                    Player.COMMAND_SEEK_TO_NEXT,
                    Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                ).build()
            // Checked against the widened list. Forwarding alone would ask the wrapped player,
            // which may lack next or previous for a single item.
            override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)
        }
        mediaSession = MediaSession.Builder(context, commands)
            .setId("phone-player")
            .build()
        active = true
        onActiveChanged()
        return p
    }

    /**
     * Runs sync straight away, so a media-panel command takes effect without waiting up to a tick.
     */
    private fun command(block: () -> Unit) { block(); sync() }

    private fun report(ended: Boolean) {
        val p = player ?: return
        lastReportAt = SystemClock.elapsedRealtime()
        session.report(
            positionMs = p.currentPosition,
            playing = lastWant,
            ended = ended,
            epoch = appliedEpoch,
            durationMs = p.duration.takeIf { it > 0 } ?: 0L,
        )
    }

    private fun release() {
        session.phoneBuffering = false
        val p = player ?: return
        // Cleared first, so any report during teardown returns early.
        player = null
        mediaSession?.release(); mediaSession = null
        p.release()
        // Resetting the stream and epoch makes the next apply treat any track as new.
        currentStream = null; appliedEpoch = -1
        lastWant = false
        if (active) { active = false; onActiveChanged() }
    }

    private fun gain(percent: Int): Float {
        if (percent <= 0) return 0f
        // Maps 0–100 onto 40 dB: 100 gives 1.0, 75 gives about 0.316, 50 gives 0.1. 0 or below is
        // silent.
        return 10.0.pow((1 - percent / 100.0) * -2.0).toFloat()
    }

    private companion object {
        val LOCAL_BASE = "http://127.0.0.1:${CarLinkService.PORT}"
        const val TICK_MS = 300L
        // Progress heartbeat cadence.
        const val REPORT_MS = 1_000L
    }
}

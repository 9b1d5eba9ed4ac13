package com.obtevan.myandroidauto.music

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.MainActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.onMain
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.io.IOException
import kotlin.math.abs

/**
 * Serves two things through one [MediaLibraryService]:
 *
 *  - a browse tree so the car can show Songs / Albums / Artists;
 *  - a live radio item that follows what the station has on air.
 *
 * Browse items are built without a URI. Playing one goes through
 * [LibraryCallback.onSetMediaItems], which resolves the id against the
 * library again and then attaches the content URI.
 *
 * Library lookups and station requests run through [Io]; the player is only
 * touched on the main thread.
 */
class MusicService : MediaLibraryService() {

    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    private val main = Handler(Looper.getMainLooper())

    // Station track currently loaded in the player, and when the station was
    // last asked what is on air.
    private var radioTrackId: String? = null
    /**
     * 0 means no check yet, so the first resync tick always asks the station.
     */
    private var lastStationCheck = 0L

    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // A radio item without extras, or any non-radio item, leaves this null.
            radioTrackId = mediaItem
                ?.takeIf { it.mediaId == RADIO_ID }
                ?.mediaMetadata?.extras
                ?.getString(EXTRA_TRACK_ID)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState != Player.STATE_ENDED || !isRadio()) return
            // The radio track ended: ask for the song now on air.
            radioTrackId = null
            main.postDelayed({ followStation(retryOnFailure = true) }, 1500)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Removing first keeps at most one resync loop queued, however often playing toggles.
            main.removeCallbacks(resync)
            if (isPlaying && isRadio()) main.post(resync)
        }

        // Radio playback failed: drop the loaded track and follow the station again.
        override fun onPlayerError(error: PlaybackException) {
            if (!isRadio()) return
            Log.w(TAG, "Radio playback failed, retrying from the station", error)
            // Cleared for the same reason as on STATE_ENDED: the retry must set a fresh item, not
            // seek in the failed one.
            radioTrackId = null
            main.postDelayed({ followStation(retryOnFailure = true) }, RETRY_MS)
        }
    }

    // While the radio plays, re-checks the station every RESYNC_MS.
    private val resync = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once something other than the radio is
            // current.
            if (!isRadio()) return
            val sinceLast = SystemClock.elapsedRealtime() - lastStationCheck
            // Skips the request when another check started within RETRY_MS, e.g. liveRadio just
            // before playback began. The loop is rescheduled either way.
            if (sinceLast > RETRY_MS) followStation(retryOnFailure = false)
            main.postDelayed(this, RESYNC_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val upstream = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(45_000)
            .setAllowCrossProtocolRedirects(true)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(this, upstream))
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(playerListener)

        // Opening the session (e.g. from the notification) shows the phone screen.
        val openFromNotification = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        session = MediaLibrarySession.Builder(this, player, LibraryCallback())
            .setSessionActivity(openFromNotification)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession =
        session

    override fun onDestroy() {
        // Drops the resync loop and pending retries so none of them reach the player after it is
        // released.
        main.removeCallbacksAndMessages(null)
        session.release()
        player.release()
        super.onDestroy()
    }

    // ---------------------------------------------------------------------
    // Catalog helpers
    // ---------------------------------------------------------------------

    private fun folder(
        id: String,
        title: String,
        subtitle: String? = null,
        artwork: Uri? = null,
        type: Int = MediaMetadata.MEDIA_TYPE_FOLDER_MIXED
    ): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setArtworkUri(artwork)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(type)
                    .build()
            )
            .build()

    private fun notice(text: String): MediaItem = MediaItem.Builder()
        .setMediaId("notice")
        .setMediaMetadata(MediaMetadata.Builder().setTitle(text).setIsBrowsable(false).setIsPlayable(false).build())
        .build()

    /**
     * The id keeps its folder, e.g. "album/12|345", so playing it can queue that same folder and
     * can resolve the song again later.
     */
    internal fun songItem(folderId: String, song: Song, withUri: Boolean): MediaItem =
        MediaItem.Builder()
            .setMediaId("$folderId|${song.id}")
            .apply { if (withUri) setUri(song.uri) }
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(song.title)
                    .setArtist(song.artist)
                    .setAlbumTitle(song.album)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .build()
            )
            .build()

    /**
     * With a null track the item has no URI or extras; this form is only for browsing.
     */
    private fun radioItem(track: LiveTrack?): MediaItem = MediaItem.Builder()
        .setMediaId(RADIO_ID)
        .setUri(track?.fileUrl)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(track?.title ?: getString(R.string.radio_live))
                .setArtist(track?.performedBy ?: getString(R.string.radio_station))
                .setStation(getString(R.string.radio_station))
                // Subtitle only while no track is known.
                .setSubtitle(if (track == null) getString(R.string.radio_live_subtitle) else null)
                // The station's track id rides along in the extras.
                .setExtras(track?.let { Bundle().apply { putString(EXTRA_TRACK_ID, it.id) } })
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                .build()
        )
        .build()

    internal fun songsIn(folderId: String): List<Song> {
        val all = MusicLibrary.songs(this)
        return when {
            folderId == SONGS_ID -> all
            folderId.startsWith(ALBUM_PREFIX) -> {
                val id = folderId.removePrefix(ALBUM_PREFIX).toLongOrNull()
                all.filter { it.albumId == id }
            }
            folderId.startsWith(ARTIST_PREFIX) -> {
                val artist = Uri.decode(folderId.removePrefix(ARTIST_PREFIX))
                all.filter { it.artist == artist }
            }
            else -> emptyList()
        }
    }

    internal fun children(parentId: String): List<MediaItem>? = when {
        parentId == ROOT_ID -> listOf(
            folder(
                RADIO_FOLDER_ID, getString(R.string.radio_folder), getString(R.string.radio_station),
                type = MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS
            ),
            folder(SONGS_ID, getString(R.string.songs)),
            folder(ALBUMS_ID, getString(R.string.albums), type = MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS),
            folder(ARTISTS_ID, getString(R.string.artists), type = MediaMetadata.MEDIA_TYPE_FOLDER_ARTISTS)
        )
        parentId == RADIO_FOLDER_ID -> listOf(radioItem(null))
        parentId == SONGS_ID || parentId.startsWith(ALBUM_PREFIX) || parentId.startsWith(ARTIST_PREFIX) ->
            songsIn(parentId).map { songItem(parentId, it, withUri = false) }.ifEmpty { listOf(emptyNotice()) }
        parentId == ALBUMS_ID ->
            MusicLibrary.songs(this)
                .groupBy { it.albumId }
                .map { (albumId, tracks) ->
                    folder(
                        ALBUM_PREFIX + albumId, tracks[0].album, tracks[0].artist,
                        tracks[0].artworkUri, MediaMetadata.MEDIA_TYPE_ALBUM
                    )
                }
                .sortedBy { it.mediaMetadata.title.toString().lowercase() }
                .ifEmpty { listOf(emptyNotice()) }
        parentId == ARTISTS_ID ->
            MusicLibrary.songs(this)
                .groupBy { it.artist }
                .map { (artist, tracks) ->
                    folder(
                        ARTIST_PREFIX + Uri.encode(artist), artist, getString(R.string.song_count, tracks.size),
                        type = MediaMetadata.MEDIA_TYPE_ARTIST
                    )
                }
                .sortedBy { it.mediaMetadata.title.toString().lowercase() }
                .ifEmpty { listOf(emptyNotice()) }
        else -> null
    }

    private fun emptyNotice(): MediaItem = notice(
        getString(if (MusicLibrary.hasPermission(this)) R.string.no_music else R.string.no_music_permission)
    )

    internal fun itemFor(mediaId: String): MediaItem? = when {
        mediaId == ROOT_ID -> folder(ROOT_ID, getString(R.string.app_name))
        mediaId == RADIO_ID -> radioItem(null)
        // RADIO_ID also contains '|' and is handled just above; keep that check first.
        mediaId.contains('|') -> {
            val folderId = mediaId.substringBeforeLast('|')
            val songId = mediaId.substringAfterLast('|').toLongOrNull()
            songsIn(folderId).firstOrNull { it.id == songId }?.let { songItem(folderId, it, withUri = false) }
        }
        else -> children(ROOT_ID)?.firstOrNull { it.mediaId == mediaId }
            ?: children(ALBUMS_ID)?.firstOrNull { it.mediaId == mediaId }
            ?: children(ARTISTS_ID)?.firstOrNull { it.mediaId == mediaId }
    }

    /** Turns a browsable/playable id into one the player can actually open. */
    internal fun resolve(mediaId: String): MediaItem? {
        // Checked before splitting on '|', since RADIO_ID would otherwise parse as folder "radio"
        // with no numeric song id.
        if (mediaId == RADIO_ID) {
            // null when the station is off air.
            val track = RadioStation.nowPlaying() ?: return null
            return radioItem(track)
        }
        // An id without '|' gets folder "", which songsIn maps to no songs, so such ids resolve to
        // null.
        val folderId = mediaId.substringBeforeLast('|', "")
        val songId = mediaId.substringAfterLast('|').toLongOrNull() ?: return null
        val song = songsIn(folderId).firstOrNull { it.id == songId } ?: return null
        return songItem(folderId, song, withUri = true)
    }

    // ---------------------------------------------------------------------
    // Radio
    // ---------------------------------------------------------------------

    private fun isRadio() = player.currentMediaItem?.mediaId == RADIO_ID

    /**
     * Starts the radio at the track and position the station has on air right
     * now; fails when the station is off air.
     */
    private fun liveRadio(): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        // Same stamp as followStation, so the first resync tick after starting skips a duplicate
        // request.
        lastStationCheck = SystemClock.elapsedRealtime()
        return Futures.transform(
            Io.run { RadioStation.nowPlaying() ?: throw IOException("The station is off air") },
            { track ->
                MediaSession.MediaItemsWithStartPosition(
                    listOf(radioItem(track)), 0, track.positionMs
                )
            },
            MoreExecutors.directExecutor()
        )
    }

    /**
     * Asks the station which song is on air and brings the player in line
     * with it. With [retryOnFailure], a failed lookup is tried again after
     * [RETRY_MS].
     */
    private fun followStation(retryOnFailure: Boolean) {
        // Stamped before the request starts, so resync measures its gap from when the request was
        // sent, not from when it answered.
        lastStationCheck = SystemClock.elapsedRealtime()
        Io.run { RadioStation.nowPlaying() }.onMain(this) { track, _ ->
            if (!isRadio()) return@onMain
            if (track == null) {
                if (retryOnFailure) main.postDelayed({ followStation(true) }, RETRY_MS)
                return@onMain
            }
            // durationSec 0 means unknown and skips this check. For 180 s the cutoff is 178_000
            // ms, so any position at or past 178 s waits 2.5 s for the next track.
            val ending = track.durationSec > 0 &&
                track.positionMs >= track.durationSec * 1_000L - 2_000
            if (ending) {
                // The track is about to end: check again once the next one is on air.
                main.postDelayed({ followStation(retryOnFailure) }, 2_500)
                return@onMain
            }
            when {
                // A cleared radioTrackId always lands here, which reloads and prepares a player
                // that has ended or failed.
                track.id != radioTrackId -> {
                    // A new track is on air: load it at the station's position.
                    player.setMediaItem(radioItem(track), track.positionMs)
                    player.prepare()
                    player.play()
                }
                // Same track but drifted: seek, unless that lands at its very end.
                player.isPlaying && abs(player.currentPosition - track.positionMs) > DRIFT_MS &&
                    (player.duration == C.TIME_UNSET || track.positionMs < player.duration - 2_000) ->
                    player.seekTo(track.positionMs)
            }
        }
    }

    /** Answers the car's browse and playback requests. */
    inner class LibraryCallback : MediaLibrarySession.Callback {

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT_ID, getString(R.string.app_name)), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = Futures.transform(
            Io.run { children(parentId) },
            { items ->
                if (items == null) LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                else {
                    // Only the asked page; a large page size must not overflow the offset.
                    val from = (page.toLong() * pageSize).coerceAtMost(items.size.toLong()).toInt()
                    LibraryResult.ofItemList(ImmutableList.copyOf(items.drop(from).take(pageSize)), params)
                }
            },
            MoreExecutors.directExecutor()
        )

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.transform(
            Io.run { itemFor(mediaId) },
            { item ->
                if (item == null) LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                else LibraryResult.ofItem(item, null)
            },
            MoreExecutors.directExecutor()
        )

        // Resolving from the request id is what brings the file URI back.
        // Starting a single song queues its whole folder, starting at that song.
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Only a single requested song expands to its folder. Several items are each resolved
            // on their own.
            val requested = mediaItems.singleOrNull()
            // The radio is resolved on the network: the player thread never
            // waits for it.
            if (requested?.mediaId == RADIO_ID) return liveRadio()

            return Io.run {
                if (requested != null && requested.mediaId.contains('|')) {
                    val folderId = requested.mediaId.substringBeforeLast('|')
                    val songId = requested.mediaId.substringAfterLast('|').toLongOrNull()
                    val songs = songsIn(folderId)
                    // indexOfFirst gives -1 when the song is no longer in the folder; playback
                    // then starts at the first song, from its beginning. An empty folder yields an
                    // empty list at index 0.
                    val index = maxOf(songs.indexOfFirst { it.id == songId }, 0)
                    MediaSession.MediaItemsWithStartPosition(
                        songs.map { songItem(folderId, it, withUri = true) }, index,
                        if (songs.getOrNull(index)?.id == songId) startPositionMs else 0L
                    )
                } else {
                    // Items that no longer resolve are dropped, and the start index moves down
                    // past those dropped before it.
                    val resolved = mediaItems.map { resolve(it.mediaId) }
                    val kept = resolved.filterNotNull()
                    MediaSession.MediaItemsWithStartPosition(
                        kept,
                        resolved.take(maxOf(startIndex, 0)).count { it != null }.coerceAtMost(maxOf(kept.size - 1, 0)),
                        startPositionMs
                    )
                }
            }
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> = Io.run {
            // Runs on Io because resolving the radio asks the station over the network. An off-air
            // radio is left out.
            mediaItems.mapNotNull { resolve(it.mediaId) }.toMutableList()
        }
    }

    companion object {
        private const val TAG = "MusicService"

        const val ROOT_ID = "root"
        const val RADIO_ID = "radio|live"
        const val RADIO_FOLDER_ID = "radio"
        private const val SONGS_ID = "songs"
        private const val ALBUMS_ID = "albums"
        private const val ARTISTS_ID = "artists"
        private const val ALBUM_PREFIX = "album/"
        private const val ARTIST_PREFIX = "artist/"

        private const val EXTRA_TRACK_ID = "stationTrackId"

        /** Delay before asking the station again after a failure. */
        private const val RETRY_MS = 5_000L

        // How often the station is re-checked while the radio plays.
        private const val RESYNC_MS = 20_000L

        // How far the player may drift from the station before it seeks.
        private const val DRIFT_MS = 6_000L
    }
}

package com.obtevan.myandroidauto.carlink

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import org.json.JSONObject

/** What another app plays on the phone, from its active media session. */
object PhoneMedia {
    /** Title, artist and app of the playing media session; null when none plays or the
     *  notification access that lists the sessions is not granted. */
    fun nowPlaying(context: Context): JSONObject? = try {
        context.getSystemService(MediaSessionManager::class.java)
            .getActiveSessions(ComponentName(context, NotificationWatcher::class.java))
            .firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?.let { c ->
                JSONObject().put("title", c.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty())
                    .put("artist", c.metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty())
                    .put("app", c.packageName)
            }
    } catch (_: SecurityException) { null }
}

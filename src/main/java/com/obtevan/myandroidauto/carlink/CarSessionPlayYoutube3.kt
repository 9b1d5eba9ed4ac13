package com.obtevan.myandroidauto.carlink

import com.obtevan.myandroidauto.video.YouTubeLinks
import kotlin.jvm.internal.Lambda

internal class CarSessionPlayYoutube3(
    val item: CarSession.Item,
    val session: CarSession,
    val videoId: String,
    val link: String,
) : Lambda<Unit>(2), Function2<YouTubeLinks.Details?, Throwable?, Unit> {

    override fun invoke(details: YouTubeLinks.Details?, error: Throwable?) {
        // A failed lookup leaves the queue untouched and the error is ignored.
        if (details == null) {
            return
        }
        val title = details.title
        // An empty fetched title keeps the queued title; art is always cleared.
        val titled = item.copy(
            title = if (title.isEmpty()) item.title else title,
            subtitle = if (details.author.isNotEmpty()) "YouTube · " + details.author else "YouTube",
            art = null,
        )
        // Holding the session lock keeps the lookup, replacement and save together.
        synchronized(session) {
            // The queued entry is matched by id and stream path and swapped for the titled copy.
            val at = session.queue.indexOfFirst { it.id == item.id && it.streamPath == item.streamPath }
            // If the entry left the queue meanwhile, the queue is still saved and the copy still
            // recorded.
            if (at >= 0) {
                session.queue[at] = titled
            }
            session.saveQueue(true)
        }
        session.recordRecent(titled)
        YouTubeLinks.remember(session.context, videoId, link, details.title)
    }
}

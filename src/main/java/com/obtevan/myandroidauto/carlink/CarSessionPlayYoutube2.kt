package com.obtevan.myandroidauto.carlink

import com.obtevan.myandroidauto.video.YouTubeLinks
import kotlin.jvm.internal.Lambda

internal class CarSessionPlayYoutube2(
    val link: String,
) : Lambda<YouTubeLinks.Details?>(0), Function0<YouTubeLinks.Details?> {

    /**
     * Looks up the captured link on each invoke; the result may be null.
     */
    override fun invoke(): YouTubeLinks.Details? {
        return YouTubeLinks.details(link)
    }
}

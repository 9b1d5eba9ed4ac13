package com.obtevan.myandroidauto.carlink

import android.app.Notification
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** Keeps the latest notification another app posted, for the car to show. */
class NotificationWatcher : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName || sbn.isOngoing) return
        val extras = sbn.notification.extras
        val text = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
            .joinToString(": ")
        if (text.isNotEmpty()) { latest = text; latestKey = sbn.key }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.key == latestKey) { latest = null; latestKey = null }
    }

    companion object {
        @Volatile private var latest: String? = null
        @Volatile private var latestKey: String? = null

        /** The latest notification's text, or null. */
        fun current(context: Context): String? = latest
    }
}

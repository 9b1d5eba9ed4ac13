package com.obtevan.myandroidauto

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/** The background pool for network and disk work. */
object Io {
    private val pool = MoreExecutors.listeningDecorator(
        Executors.newCachedThreadPool { r -> Thread(r, "io").apply { isDaemon = true } })

    fun <T> run(block: () -> T): ListenableFuture<T> = pool.submit(block)
}

/**
 * Calls [block] on the main thread with the value, or with the failure. The call is dropped when
 * [context] is an Activity that is finishing or destroyed by then.
 */
fun <T> ListenableFuture<T>.onMain(context: Context, block: (T?, Throwable?) -> Unit) {
    val main = Handler(Looper.getMainLooper())
    addListener({
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return@addListener
        try {
            block(Futures.getDone(this), null)
        } catch (e: ExecutionException) {
            block(null, e.cause ?: e)
        }
    }, { main.post(it) })
}

/*
 * Passes a route preview result to a thread blocked on the latch by storing the route and error in
 * shared refs, then counting down.
 */
package com.obtevan.myandroidauto.carlink

import com.obtevan.myandroidauto.nav.Route
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class CarSessionPreviewCallback(
    val found: Ref.ObjectRef<Route?>,
    val problem: Ref.ObjectRef<String?>,
    val latch: CountDownLatch,
) : (Route?, String?) -> Unit {

    override fun invoke(route: Route?, error: String?) {
        found.element = route
        problem.element = error
        // Counting down after both writes means a thread returning from await sees the route and
        // error already set.
        latch.countDown()
    }
}

package com.obtevan.myandroidauto.carlink

import com.obtevan.myandroidauto.nav.Route
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CarSessionExternalSyntheticLambda1(
    val session: CarSession,
    val name: String,
    val lat: Double,
    val lng: Double,
    val found: Ref.ObjectRef<Route?>,
    val problem: Ref.ObjectRef<String?>,
    val latch: CountDownLatch,
) : Runnable {

    override fun run() {
        // Passes every captured value unchanged to CarSession.runLambda1 on whichever thread runs
        // this.
        CarSession.runLambda1(session, name, lat, lng, found, problem, latch)
    }
}

/*
 * Connects a car host session to a NavEngine: the engine is created when the host asks for the
 * first screen, and session lifecycle events start and stop its location updates. A listener
 * passes each change of the engine's navigating flag on to the host's NavigationManager, and a
 * stop request from the host ends guidance in the engine.
 */
package com.obtevan.myandroidauto.nav

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class NavSession : Session(), DefaultLifecycleObserver {

    private lateinit var engine: NavEngine
    private var wasNavigating = false

    private val engineListener = NavEngine.Listener {
        // Only changes of the flag are passed on, so repeated state notifications never call
        // navigationStarted or navigationEnded twice in a row.
        if (engine.navigating == wasNavigating) return@Listener
        wasNavigating = engine.navigating
        val nav = carContext.getCarService(NavigationManager::class.java)
        if (wasNavigating) nav.navigationStarted() else nav.navigationEnded()
    }

    init {
        lifecycle.addObserver(this)
    }

    override fun onCreateScreen(intent: Intent): Screen {
        engine = NavEngine(carContext)
        engine.addListener(engineListener)
        // Der Host kann die Navigation über diesen Callback beenden
        carContext.getCarService(NavigationManager::class.java)
            .setNavigationManagerCallback(object : NavigationManagerCallback {
                override fun onStopNavigation() {
                    engine.stopNavigation()
                }
            })
        return MapScreen(carContext, engine)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Skipped while onCreateScreen has not yet created the engine.
        if (::engine.isInitialized) engine.start()
    }

    override fun onStop(owner: LifecycleOwner) {
        if (!::engine.isInitialized) return
        // Während der Führung laufen die Positionsupdates weiter
        if (!engine.navigating) engine.stop()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!::engine.isInitialized) return
        // Removing the listener stops the engine from calling into this session after it is
        // destroyed.
        engine.removeListener(engineListener)
        engine.stop()
    }
}

package com.obtevan.myandroidauto

/** The engine sounds the car's player can synthesise from the RPM; the index is what is stored
 *  and sent to the car (CarSession.engineIndex). */
object EngineSound {
    val ENGINES = listOf("V8 muscle car", "Straight six", "Flat four", "V12 grand tourer", "Diesel truck")
}

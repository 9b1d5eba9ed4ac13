/*
 * Reads battery level, charging state, network type and Wi-Fi signal from system services on
 * demand, each falling back to -1, false, an empty string or "no net" when a service or value is
 * missing. Cellular signal and call state come from one PhoneStateListener registered by start. It
 * caches the signal level in signalLevel and pushes call state to the given CarSession as
 * "ringing", "offhook" or "idle". Because start calls stop first, at most one listener is
 * registered, and stop unregisters it and clears it.
 */
package com.obtevan.myandroidauto.carlink

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

// Phone status values for the car: battery, charging, network type, Wi-Fi and
// cellular signal level, and call state.
object PhoneStatus {
    @Volatile
    var signalLevel: Int = 0
        private set

    private var listener: PhoneStateListener? = null

    fun battery(context: Context): Int {
        val bm = context.getSystemService(BatteryManager::class.java) ?: return -1
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    fun charging(context: Context): Boolean =
        context.getSystemService(BatteryManager::class.java)?.isCharging == true

    fun network(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return ""
        // No active network or no capabilities gives "no net", while a missing ConnectivityManager
        // gives an empty string.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "no net"
        // Wi-Fi is checked first, so a network with both transports reports "Wi-Fi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> ""
        }
    }

    // Wi-Fi signal level 0–4, or -1 when unavailable.
    @Suppress("DEPRECATION")
    fun wifiLevel(context: Context): Int {
        return try {
            val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            val rssi = wm?.connectionInfo?.rssi ?: Int.MIN_VALUE
            // An RSSI of -127 or lower counts as no reading; otherwise five levels map it to 0..4.
            if (wm == null || rssi <= -127) -1 else WifiManager.calculateSignalLevel(rssi, 5)
        } catch (_: Exception) {
            -1
        }
    }

    @Suppress("DEPRECATION")
    fun start(context: Context, session: CarSession) {
        stop(context)
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return
        val canReadPhoneState = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
        listener = object : PhoneStateListener() {
            override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                signalLevel = signalStrength.level
            }

            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                session.onCallState(
                    when (state) {
                        TelephonyManager.CALL_STATE_RINGING -> "ringing"
                        TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
                        else -> "idle"
                    }
                )
            }
        }
        try {
            // Call state is requested only with READ_PHONE_STATE granted, so without it
            // onCallStateChanged never fires.
            val events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or
                if (canReadPhoneState) PhoneStateListener.LISTEN_CALL_STATE else 0
            // A registration failure is swallowed, but the listener field stays set, so stop still
            // tries to unregister it.
            tm.listen(listener, events)
        } catch (_: Exception) {
        }
    }

    @Suppress("DEPRECATION")
    fun stop(context: Context) {
        val l = listener ?: return
        try {
            context.getSystemService(TelephonyManager::class.java)?.listen(l, PhoneStateListener.LISTEN_NONE)
        } catch (_: Exception) {
        }
        listener = null
    }
}

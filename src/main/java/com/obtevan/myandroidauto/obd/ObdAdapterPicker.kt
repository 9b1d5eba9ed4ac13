/*
 * Builds a dialog that lets the user choose an OBD connection target string and saves it through
 * ObdLink. show() asks for scan permissions automatically only once per process. It then registers
 * a broadcast receiver for Classic discovery and adapter state, opens the dialog and starts a
 * scan. Results from that receiver and from the LE callback go through add(), which records
 * devices in found and calls refresh() to rebuild rows and the list labels, which must stay
 * index-aligned. Dismissing stops both scans and unregisters the receiver. pick() saves the
 * target, dismisses, then calls onChosen.
 */
package com.obtevan.myandroidauto.obd

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.core.content.ContextCompat

import com.obtevan.myandroidauto.R

/**
 * OBD adapter picker that lists already-PAIRED Bluetooth/BLE devices, plus a
 * live scan for discoverable devices (Bluetooth Classic via discovery and
 * Bluetooth LE via the BLE scanner), plus a manual TCP Wi-Fi adapter and the
 * built-in simulator.
 *
 * It only picks a target. It asks Android ONCE for the permissions it needs
 * to scan; a denial just leaves the manual rows.
 */
class ObdAdapterPicker(
    private val activity: Activity,
    private val requestCode: Int,
    private val onChosen: () -> Unit,
) {
    /**
     * Null when the system service is missing, so every Bluetooth path checks it before use.
     */
    private val bt: BluetoothAdapter? =
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * LE results and the stop timer are posted here, so add() and refresh() run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * target is the string saved on pick: "bt:" or "ble:" plus an address, "tcp:" plus host and
     * port, "sim", empty for off, or the turn-on sentinel; paired marks rows from the bonded list
     * so pick() never tries to bond them.
     */
    private class Row(val label: String, val target: String, val device: BluetoothDevice? = null, val paired: Boolean = false)

    private var dialog: AlertDialog? = null
    /**
     * Replaced on each refresh together with the adapter contents; a click position indexes this
     * list.
     */
    private var rows: List<Row> = emptyList()
    /**
     * Assigned in show() before the dialog exists; refresh() returns early while dialog is null,
     * so it never reads this uninitialised.
     */
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Keyed by device address in insertion order, so a rediscovered device replaces its row in
     * place; it is not cleared between scans.
     */
    private val found = linkedMapOf<String, Row>()
    /**
     * True from startScan() until stopLe runs or stopScan(); with isDiscovering it picks the
     * title.
     */
    private var scanning = false
    /**
     * Guards unregisterReceiver so repeated dismissals unregister only once.
     */
    private var receiverOn = false

    fun show() {
        // First call without permissions only sends the request and shows nothing; later calls
        // fall through, and refresh() then offers only the fixed rows.
        if (!hasPermissions()) {
            if (!requestedBefore) {
                requestedBefore = true
                activity.requestPermissions(permissions(), requestCode)
                return
            }
        }

        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, mutableListOf<String>())
        val listView = ListView(activity)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, pos, _ -> pick(rows[pos]) }

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        // Registered before the dialog is built; events arriving in between still fill found, but
        // their refresh() returns early.
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        receiverOn = true

        // The neutral listener is null here and replaced after show(). The dismiss listener runs
        // for cancel, pick() and dismiss() alike.
        dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.obd_adapter_title)
            .setView(listView)
            .setNeutralButton(R.string.obd_scan, null)
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { stopScan(keepReceiver = false) }
            .show()

        // The neutral (Scan) button re-scans without closing the dialog.
        dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            // Order matters: permissions first, then adapter state, then scanning.
            if (!hasPermissions()) {
                activity.requestPermissions(permissions(), requestCode)
            } else if (bt == null || !bt.isEnabled) {
                turnOnBluetooth()
            } else {
                startScan()
            }
        }

        // Needed for the first fill when Bluetooth is off or absent, since startScan() only
        // refreshes when it actually starts.
        refresh()
        if (bt != null && bt.isEnabled) startScan()
    }

    /** Closes the dialog, which stops the scans, as when the activity that shows it goes. */
    fun dismiss() { dialog?.dismiss() }

    /**
     * Rebuilds the whole list: an optional turn-on row, bonded devices sorted by name, unbonded
     * found devices, then three fixed rows. For example, 2 bonded devices plus 1 new one gives 6
     * rows.
     */
    private fun refresh() {
        val dlg = dialog ?: return
        val list = mutableListOf<Row>()
        val enabled = bt?.isEnabled == true && hasPermissions()
        if (bt != null && hasPermissions() && !enabled) {
            list.add(Row(activity.getString(R.string.obd_bt_off), OBD_TARGET_TURN_ON))
        }
        if (enabled) {
            // A failure reading bonded devices is treated as having none.
            val bonded: Set<BluetoothDevice> = try {
                bt!!.bondedDevices ?: emptySet()
            } catch (_: Exception) { emptySet() }
            for (d in bonded.sortedBy { it.name ?: "" }) {
                // Only LE-only bonded devices get "ble:"; Classic and dual-mode ones get "bt:".
                val ble = d.type == BluetoothDevice.DEVICE_TYPE_LE
                list.add(
                    Row(
                        label = activity.getString(R.string.obd_bt_paired, d.name ?: d.address),
                        target = if (ble) "ble:${d.address}" else "bt:${d.address}",
                        device = d,
                        paired = true
                    )
                )
            }
            // A found device that has since bonded appears once, under its paired entry.
            found.values.forEach { row ->
                if (bonded.none { it.address == row.device?.address }) list.add(row)
            }
        }
        list.add(Row(activity.getString(R.string.obd_adapter_wifi), "tcp:192.168.0.10:35000"))
        list.add(Row(activity.getString(R.string.obd_adapter_sim), "sim"))
        // Empty target means off; pick() saves an empty name with it.
        list.add(Row(activity.getString(R.string.obd_adapter_off), ""))

        rows = list
        val currently = ObdLink.target(activity)
        adapter.clear()
        // The tick needs a non-empty match, so the off row is never ticked even when the saved
        // target is empty.
        adapter.addAll(list.map { if (it.target.isNotEmpty() && it.target == currently) "✓  ${it.label}" else it.label })

        // Title reflects scanning state.
        val discovering = try { bt?.isDiscovering ?: false } catch (_: Exception) { false }
        dlg.setTitle(
            activity.getString(
                if (scanning || discovering) R.string.obd_adapter_scanning
                else R.string.obd_adapter_title
            )
        )
        // Without permissions enabled is false, so the button reads turn-on, yet its click
        // requests permissions first.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setText(if (enabled) R.string.obd_scan else R.string.obd_turn_on)
    }

    private fun add(d: BluetoothDevice, ble: Boolean, advName: String? = null) {
        // Uses the device name, then the advertised name, then the name stored with an earlier
        // row, taking the first that is not blank.
        val name = listOfNotNull(d.name, advName, found[d.address]?.device?.name)
            .firstOrNull { it.isNotBlank() } ?: return // skip unnamed devices
        // With no earlier row the comparison is null != false, so keep equals ble. Once a Classic
        // report has stored "bt:", later LE reports yield false and the row stays Classic.
        val keep = ble && found[d.address]?.target?.startsWith("ble:") != false
        val kind = activity.getString(if (keep) R.string.obd_kind_ble else R.string.obd_kind_classic)
        found[d.address] = Row(
            label = activity.getString(R.string.obd_bt_found, name, kind),
            target = (if (keep) "ble:" else "bt:") + d.address,
            device = d,
            paired = false
        )
        refresh()
    }

    /** Start a fresh scan of both Bluetooth Classic (discovery) and BLE. */
    private fun startScan() {
        val a = bt ?: return
        if (!a.isEnabled || !hasPermissions()) return
        // Cancels any running discovery, LE scan and pending timer first, so repeated Scan taps
        // don't stack timers.
        stopScan(keepReceiver = true)
        scanning = true
        // Start failures are ignored; scanning stays true until the timer or stopScan() clears it.
        try { a.startDiscovery() } catch (_: Exception) {}
        try {
            a.bluetoothLeScanner?.startScan(
                null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leCallback
            )
        } catch (_: Exception) {}
        // The LE scan is stopped after 12 seconds. Classic discovery ends by itself and reports
        // ACTION_DISCOVERY_FINISHED.
        handler.postDelayed(stopLe, 12_000)
        refresh()
    }

    /**
     * keepReceiver is true only when restarting a scan; dismissal passes false.
     */
    private fun stopScan(keepReceiver: Boolean) {
        handler.removeCallbacks(stopLe)
        try { bt?.cancelDiscovery() } catch (_: Exception) {}
        try { bt?.bluetoothLeScanner?.stopScan(leCallback) } catch (_: Exception) {}
        scanning = false
        if (!keepReceiver && receiverOn) {
            try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
            receiverOn = false
        }
    }

    /** Open the OS dialog that turns Bluetooth on, falling back to the Bluetooth settings screen. */
    private fun turnOnBluetooth() {
        // Falls back to the Bluetooth settings screen when the enable request can't be started.
        try {
            activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } catch (_: Exception) {
            try { activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } catch (_: Exception) {}
        }
    }

    /**
     * Stops only the LE scan; the title can still read scanning while Classic discovery runs.
     */
    private val stopLe = Runnable {
        try { bt?.bluetoothLeScanner?.stopScan(leCallback) } catch (_: Exception) {}
        scanning = false
        refresh()
    }

    private val leCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { add(result.device, ble = true, advName = result.scanRecord?.deviceName) }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // Broadcasts without a device extra are ignored.
                    val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                    add(d, ble = d.type == BluetoothDevice.DEVICE_TYPE_LE)
                }
                // Refreshes so the title drops the scanning state.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> refresh()
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    refresh()
                    // Also runs when Bluetooth turns off; startScan() then returns early.
                    if (bt?.isEnabled == true) startScan() // Bluetooth just came on → start scanning right away
                }
            }
        }
    }

    private fun pick(row: Row) {
        // The turn-on row keeps the dialog open; the state-change broadcast later starts a scan.
        if (row.target == OBD_TARGET_TURN_ON) {
            turnOnBluetooth()
            return
        }
        stopScan(keepReceiver = false)
        // Only unbonded Classic devices found by scanning are bonded here. A failed bond still
        // saves the target.
        if (row.device != null && !row.paired && row.target.startsWith("bt:") &&
            row.device.bondState != BluetoothDevice.BOND_BONDED
        ) {
            try { row.device.createBond() } catch (_: Exception) {}
        }
        // Device name, then address; the simulator gets a fixed name and the other fixed rows use
        // their label.
        val name = row.device?.name ?: row.device?.address ?: if (row.target == "sim") "Simulator" else row.label
        // Store just the chosen target.
        ObdLink.setTarget(activity, row.target, if (row.target.isEmpty()) "" else name)
        dialog?.dismiss()
        // Called after dismissal, so scans are stopped and the receiver is unregistered by then.
        onChosen()
    }

    /**
     * Android 12 and later need the scan and connect permissions; earlier versions need fine
     * location for scanning.
     */
    private fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasPermissions(): Boolean =
        permissions().all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    companion object {
        private const val OBD_TARGET_TURN_ON = "turn-on"
        /**
         * Kept in the companion, so the automatic request happens once per process for all
         * pickers; the Scan button can still ask again.
         */
        private var requestedBefore = false
    }
}

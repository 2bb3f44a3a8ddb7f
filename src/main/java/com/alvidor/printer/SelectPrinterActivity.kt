/*
 * Lets the user pick a paired Bluetooth printer, stores its address through Session and closes the
 * screen. onCreate calls initialize(), which binds the list to the shared items/adapter pair and
 * registers a receiver for adapter state changes. It then either shows the device list or asks the
 * system to enable Bluetooth. Every later state change goes through bluetoothState() to guiBlueOn
 * or guiBlueOff, which toggle the overlay layout and the refresh item. guiBlueOn refills items
 * with bonded imaging-class devices. The receiver registered in initialize() is unregistered in
 * onDestroy.
 */
package com.alvidor.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

class SelectPrinterActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code sent with the enable-Bluetooth intent in initialize().
         */
        private val BLUETOOTH_REQUEST = 0
    }

    private var refreshItem: MenuItem? = null
    /**
     * Created on first access, which happens only when a row is tapped.
     */
    private val session: Session by lazy { Session(this) }
    private val bluetoothAdapter: BluetoothAdapter
            by lazy { BluetoothAdapter.getDefaultAdapter() }
    /**
     * Backing list of the adapter, changed in place and followed by notifyDataSetChanged, so it
     * must not be replaced by another list.
     */
    val items: MutableList<BluetoothDeviceItem> = mutableListOf()
    val adapter: ArrayAdapter<BluetoothDeviceItem> by lazy {
        ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, items)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Only adapter state changes are handled; an intent without EXTRA_STATE yields ERROR,
            // which bluetoothState ignores.
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                bluetoothState(state)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_printer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        initialize()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_select_printer, menu)
        // Stays null until the menu is created, so the item then takes the state that
        // initialize() found: shown only with Bluetooth on.
        refreshItem = menu?.findItem(R.id.action_refresh)
        refreshItem?.isVisible = bluetoothAdapter.isEnabled
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
        if (item?.itemId == R.id.action_refresh) {
            updateListView()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    /**
     * ON and OFF reuse the routines initialize() calls, the two transitional states show the
     * overlay with a progress message and hide refresh, and any other value, such as ERROR,
     * changes nothing.
     */
    private fun bluetoothState(state: Int) {
        return when (state) {
            BluetoothAdapter.STATE_ON -> {
                guiBlueOn()
            }
            BluetoothAdapter.STATE_OFF -> {
                guiBlueOff()
            }
            BluetoothAdapter.STATE_TURNING_ON -> {
                setStatusText("Bluetooth encendiendose...")
                findViewById<ConstraintLayout>(R.id.noOnLayout).visibility = View.VISIBLE
                refreshItem?.isVisible = false
            }
            BluetoothAdapter.STATE_TURNING_OFF -> {
                setStatusText("Bluetooth apagandose...")
                findViewById<ConstraintLayout>(R.id.noOnLayout).visibility = View.VISIBLE
                refreshItem?.isVisible = false
            }
            else -> {
            }
        }
    }

    private fun setStatusText(string: String) {
        findViewById<TextView>(R.id.statusTextView).text = string
    }

    private fun initialize() {
        findViewById<ListView>(R.id.listView).adapter = adapter
        // A tap stores the row's address in the shared preferences behind Session and closes the
        // screen.
        findViewById<ListView>(R.id.listView).onItemClickListener =
            AdapterView.OnItemClickListener { parent, _, position, _ ->
                val bluetoothDeviceItem = parent.getItemAtPosition(position) as BluetoothDeviceItem
                session.printerAddress = bluetoothDeviceItem.address
                finish()
            }

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(receiver, filter)

        // When Bluetooth is off, the overlay appears and the system is asked to enable it; once it
        // turns on, the receiver's STATE_ON broadcast fills the list.
        if (bluetoothAdapter.isEnabled) {
            guiBlueOn()
        } else {
            guiBlueOff()
            val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBluetooth, BLUETOOTH_REQUEST)
        }
    }

    private fun guiBlueOff() {
        setStatusText("Bluetooth apagado \n Encienda el bluetooth para seleccionar una impresora")
        findViewById<ConstraintLayout>(R.id.noOnLayout).visibility = View.VISIBLE
        refreshItem?.isVisible = false
    }

    private fun guiBlueOn() {
        updateListView()
        findViewById<ConstraintLayout>(R.id.noOnLayout).visibility = View.INVISIBLE
        refreshItem?.isVisible = true
    }

    /**
     * Rebuilds the rows from bonded devices whose major class is IMAGING, so three paired devices
     * of which one is a printer leave a single row.
     */
    private fun updateListView() {
        val devices = bluetoothAdapter.bondedDevices
        // A null set leaves the current rows unchanged and only reports an error.
        if (devices == null) {
            snack("Error: no se puedo obtener dispositivos :(")
        } else {
            val printers = devices.filter {
                it.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.IMAGING
            }

            items.clear()
            items.addAll(printers.map { BluetoothDeviceItem(it.name, it.address) })
            // Needed because items changes behind the ArrayAdapter; without it the ListView keeps
            // showing the old rows.
            adapter.notifyDataSetChanged()

            // The list is already cleared at this point, so no stale rows remain beside the
            // message.
            if (printers.isEmpty()) {
                snack(
                    "No tiene ninguna impresora enlazada"
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the single registerReceiver call in initialize().
        unregisterReceiver(receiver)
    }

    class BluetoothDeviceItem(val name: String, val address: String) {
        /**
         * simple_list_item_1 shows this text, giving the name then the address in parentheses,
         * padded with one space at each end.
         */
        override fun toString(): String {
            return " $name ($address) "
        }
    }
}

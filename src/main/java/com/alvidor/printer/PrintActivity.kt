/*
 * Takes plain text shared to the app, replaces non-breaking spaces, and writes it over an RFCOMM
 * socket to the bonded printer whose address Session holds. initialize reads the share intent and
 * registers a Bluetooth state receiver. validation then either redirects to printer selection,
 * prints if Bluetooth is on, or requests enabling and lets the receiver's STATE_ON trigger
 * printing. print finds the device on the main thread, connects and writes on a worker thread, and
 * posts status text back through a Handler. onDestroy unregisters the receiver and closes the
 * socket.
 */
package com.alvidor.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.util.UUID

class PrintActivity : AppCompatActivity() {
    /**
     * Set by the worker thread once the data is flushed; blueOn checks it so a later STATE_ON
     * broadcast does not send the text again.
     */
    var printed: Boolean = false
    /**
     * Kept as a field so onDestroy can close the connection opened by print.
     */
    var socket: BluetoothSocket? = null
    private val session by lazy { Session(this) }
    private val bluetoothAdapter by lazy{ BluetoothAdapter.getDefaultAdapter() }

    /**
     * Holds the normalized shared text, and stays empty when the activity was not started by a
     * text/plain ACTION_SEND.
     */
    var text : String = ""

    companion object {
        // Serial Port Profile UUID
        private val PRINTER_UUID: UUID by lazy {
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        initialize()
    }

    private fun bluetoothState(state: Int){
        // States other than these four, including the ERROR default from the receiver, leave the
        // status unchanged.
        when(state){
            BluetoothAdapter.STATE_ON -> {
                blueOn()
            }
            BluetoothAdapter.STATE_OFF -> {
                blueOff()
            }
            BluetoothAdapter.STATE_TURNING_ON -> setStatusText("Bluetooth encendiendose...")
            BluetoothAdapter.STATE_TURNING_OFF -> setStatusText("Bluetooth apagandose...")
        }
    }

    fun setStatusText(text: String) {
        findViewById<TextView>(R.id.stateTextView).text = text
    }

    private fun initialize()  {
        if(intent?.action == Intent.ACTION_SEND && intent.type !=null
                && "text/plain" == intent.type){
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                handleSendText(it)
            }
        }
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered on every creation, even without shared text, and unregistered in onDestroy.
        registerReceiver(receiver, filter)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(intent.action == BluetoothAdapter.ACTION_STATE_CHANGED)
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR).apply {
                    bluetoothState(this)
                }
        }
    }

    private fun handleSendText(text: String){
        findViewById<TextView>(R.id.textView).text = text
        // Replace non-breaking spaces with regular spaces
        this.text = text.map { if(it == '\u00a0') ' ' else it }
                .joinToString("")
        // Runs only after this.text is set, so any print started from here uses the normalized
        // string.
        validation()
    }

    private fun validation(){
        if(session.printerAddress.isBlank()) {
            val intent = Intent(this, SelectPrinterActivity::class.java)
            // Together these flags start the selection screen in a cleared task; the return skips
            // all Bluetooth handling.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            return
        }
        if(BluetoothAdapter.getDefaultAdapter().isEnabled) {
            blueOn()
        } else {
            blueOff()
            val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The result code is not read here; printing resumes when the receiver reports
            // STATE_ON.
            startActivityForResult(enableBluetooth, 0)
        }
    }
    private fun blueOn(){
        setStatusText("Bluetooth encendido")
        if (!printed){
            // Three line feeds are appended, so "abc" is sent as "abc\n\n\n".
            print("$text\n\n\n")
        }
    }

    private fun blueOff(){
        setStatusText("Bluetooth apagado")
    }

    private fun print(text: String){
        try{
            val printer = findPrinter(session.printerAddress)
            socket = printer.createRfcommSocketToServiceRecord(PRINTER_UUID)
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
            setStatusText("Conectando... ")
            // Created on the main thread, so the posted status updates and error handling run on
            // the UI thread.
            val handler = Handler()
            // connect blocks until the link succeeds or fails, so it and the write run off the
            // main thread.
            Thread( Runnable{
                try{
                    socket!!.connect()
                    handler.post { setStatusText("Enviando data...") }
                    // Kotlin's toByteArray encodes as UTF-8.
                    val data = text.toByteArray()
                    socket!!.outputStream.write(data)
                    socket!!.outputStream.flush()
                    this.printed = true
                    handler.post { setStatusText("Data enviada") }
                } catch (ex: IOException) {
                    handler.post { handleIOException(ex) }
                }
            }).start()
        } catch (e: Exception){
            // Lookup failures show a toast and close the activity; any other exception is logged
            // and shown, but the activity stays open.
            val msg = if(e is SavedPrinterNotFoundException
                    || e is BondedDevicesException) {
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                finish()
                return
            } else {
                e.printStackTrace()
                "Error: ${e.message}"
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Any connect or write failure ends the activity after showing the message.
     */
    fun handleIOException(e: IOException){
        Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        e.printStackTrace()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        // Each close is null-safe, and an exception from one is only logged, so destruction still
        // completes.
        try{
            socket?.inputStream?.close()
            socket?.outputStream?.close()
            socket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(BondedDevicesException::class, SavedPrinterNotFoundException::class)
    private fun findPrinter(address: String): BluetoothDevice{
        // A null bonded set raises BondedDevicesException, and an address with no bonded match
        // raises SavedPrinterNotFoundException; print catches both and finishes.
        val bondedDevices = BluetoothAdapter.getDefaultAdapter().bondedDevices
                ?: throw BondedDevicesException("No se puedo obtener dispositivos")
        return bondedDevices.firstOrNull { it.address == address }
                ?: throw SavedPrinterNotFoundException("Impresora configurada ya no vinculada al dispositivo")
    }

    class BondedDevicesException(message: String) : Exception(message)

    class SavedPrinterNotFoundException(message: String) : Exception(message)
}

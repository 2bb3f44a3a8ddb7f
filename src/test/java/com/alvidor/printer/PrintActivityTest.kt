/*
 * Drives the share-to-print screen with ACTION_SEND intents against a fake paired printer, then
 * reads back the bytes the app wrote to that printer's socket. Printing finishes off the main
 * thread, so tests wait with idleUntil on the status text or on the screen finishing. Bluetooth
 * changes are simulated with state broadcasts. Where the app must find the adapter on, its enabled
 * flag is set before STATE_ON is sent.
 */
package com.alvidor.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass.Device.Major
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrintActivityTest {
    private val printer = device("Termica", "00:11:22:33:44:55", Major.IMAGING)

    /** The device hands every RFCOMM request the same socket, so the test takes it first. */
    private val socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())

    private fun share(text: String, type: String = "text/plain") =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text).setPackage(app.packageName)

    /**
     * Reading drains the socket's sink, so each call returns only the bytes written since the last
     * call. That is how the check after a later STATE_ON proves nothing was printed twice.
     */
    private fun written(): String {
        val sink = shadowOf(socket).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }.toString(Charsets.UTF_8)
    }

    private fun status(screen: PrintActivity) = screen.findViewById<TextView>(R.id.stateTextView).text.toString()

    /**
     * Bluetooth is on unless told otherwise, the printer is the only paired device, and its
     * address is saved.
     */
    private fun readyPrinter(enabled: Boolean = true) {
        bluetooth.setEnabled(enabled)
        pair(printer)
        Session(app).printerAddress = "00:11:22:33:44:55"
    }

    @Test
    fun sharedTextIsPrintedOnceOnTheSavedPrinter() {
        readyPrinter()

        // The non-breaking space stays as-is on screen but reaches the socket as a plain space
        // followed by three newlines, giving "Año nuevo\n\n\n".
        val screen = start<PrintActivity>(share("Año\u00a0nuevo"))
        idleUntil { status(screen) == "Data enviada" }

        assertEquals("Año\u00a0nuevo", screen.findViewById<TextView>(R.id.textView).text.toString())
        assertEquals("Data enviada", status(screen))
        assertEquals("Año nuevo\n\n\n", written())

        // A second STATE_ON only updates the status; the empty read shows the shared text was not
        // sent again.
        broadcast(BluetoothAdapter.STATE_ON)
        assertEquals("Bluetooth encendido", status(screen))
        assertEquals("", written())
    }

    @Test
    fun shareWithNoPrinterSavedOpensPrinterSelectionInANewTask() {
        bluetooth.setEnabled(true)
        pair(printer)

        val started = shadowOf(start<PrintActivity>(share("Hola"))).nextStartedActivity

        assertEquals(SelectPrinterActivity::class.java.name, started.component!!.className)
        // The flags are compared exactly, so any extra flag on the started intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        assertEquals("", written())
    }

    @Test
    fun shareThatIsNotPlainTextIsNotPrinted() {
        // setClass makes the intent explicit, so start() resolves it to PrintActivity whatever its
        // type.
        val screen = start<PrintActivity>(share("Hola", "text/html").setClass(app, PrintActivity::class.java))

        assertEquals("", screen.findViewById<TextView>(R.id.textView).text.toString())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndPrintsOnceItIsOn() {
        readyPrinter(enabled = false)
        val screen = start<PrintActivity>(share("Hola"))

        assertEquals("Bluetooth apagado", status(screen))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).nextStartedActivityForResult.intent.action)
        broadcast(BluetoothAdapter.STATE_TURNING_ON)
        assertEquals("Bluetooth encendiendose...", status(screen))

        // The broadcast alone leaves the adapter off, so it is enabled before STATE_ON is
        // announced.
        bluetooth.setEnabled(true)
        broadcast(BluetoothAdapter.STATE_ON)
        idleUntil { status(screen) == "Data enviada" }
        assertEquals("Hola\n\n\n", written())

        broadcast(BluetoothAdapter.STATE_TURNING_OFF)
        assertEquals("Bluetooth apagandose...", status(screen))
        broadcast(BluetoothAdapter.STATE_OFF)
        assertEquals("Bluetooth apagado", status(screen))
    }

    @Test
    fun savedPrinterNoLongerPairedClosesWithAToast() {
        readyPrinter()
        // Replacing the bonded set leaves the saved address pointing at a device that is no longer
        // paired.
        pair(device("Telefono", "66:77:88:99:AA:BB", Major.PHONE))

        val screen = start<PrintActivity>(share("Hola"))

        assertEquals("Error: Impresora configurada ya no vinculada al dispositivo", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun failedConnectionClosesWithAToast() {
        readyPrinter()
        // Every connect on the shared socket now throws this exception, and the toast shows its
        // message after "Error: ".
        shadowOf(socket).setConnectException(IOException("Sin conexion"))
        socket.close()

        val screen = start<PrintActivity>(share("Hola"))
        // The failure surfaces on the worker thread, so the test waits until the screen is
        // finishing.
        idleUntil { screen.isFinishing }

        assertEquals("Error: Sin conexion", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}

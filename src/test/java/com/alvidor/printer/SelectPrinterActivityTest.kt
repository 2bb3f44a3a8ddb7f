/*
 * Tests the printer picker. It lists only paired devices of the imaging class, refreshes from the
 * toolbar, saves the tapped printer's address and closes. When Bluetooth is off, it shows an
 * overlay, hides refresh and asks for Bluetooth to be enabled. Rows come from the list view's
 * items, and messages come from the snackbar and status views. State broadcasts, sent after
 * setEnabled where needed, drive the screen between its on and off layouts.
 */
package com.alvidor.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass.Device.Major
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectPrinterActivityTest {
    private val printer = device("Termica", "00:11:22:33:44:55", Major.IMAGING)
    private val phone = device("Telefono", "66:77:88:99:AA:BB", Major.PHONE)

    private fun open() = start<SelectPrinterActivity>(Intent(app, SelectPrinterActivity::class.java))

    /**
     * Each row is its item's toString, for example " Termica (00:11:22:33:44:55) " with the
     * surrounding spaces.
     */
    private fun rows(screen: SelectPrinterActivity) = screen.findViewById<ListView>(R.id.listView).let { list ->
        (0 until list.count).map { list.getItemAtPosition(it).toString() }
    }

    private fun refreshItem(screen: SelectPrinterActivity) =
        screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_refresh)

    private fun refresh(screen: SelectPrinterActivity) {
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_refresh, 0)
        idle()
    }

    /**
     * With no snackbar shown, the safe call yields null and toString turns it into "null", so the
     * assertion fails on the text instead of throwing.
     */
    private fun snackbar(screen: SelectPrinterActivity) =
        screen.findViewById<TextView>(R.id.snackbar_text)?.text.toString()

    private fun status(screen: SelectPrinterActivity) =
        screen.findViewById<TextView>(R.id.statusTextView).text.toString()

    /**
     * The on layout hides the Bluetooth-off overlay and shows the refresh item.
     */
    private fun assertOn(screen: SelectPrinterActivity) {
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.noOnLayout).visibility)
        assertTrue(refreshItem(screen).isVisible)
    }

    /**
     * The off layout shows the overlay with its two-part message and hides the refresh item, so
     * refresh cannot run while the adapter is off.
     */
    private fun assertOff(screen: SelectPrinterActivity) {
        assertEquals("Bluetooth apagado \n Encienda el bluetooth para seleccionar una impresora", status(screen))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.noOnLayout).visibility)
        assertFalse(refreshItem(screen).isVisible)
    }

    @Test
    fun listsOnlyThePairedPrinters() {
        bluetooth.setEnabled(true)
        pair(printer, phone)

        val screen = open()

        // The phone's major class is PHONE, so only the IMAGING device gets a row.
        assertEquals(listOf(" Termica (00:11:22:33:44:55) "), rows(screen))
        assertOn(screen)
    }

    @Test
    fun refreshReplacesTheRowsAndSaysWhenNoPrinterIsPaired() {
        bluetooth.setEnabled(true)
        pair(printer)
        val screen = open()

        pair(printer, device("Otra", "00:11:22:33:44:66", Major.IMAGING))
        refresh(screen)
        // Two rows, not three, shows that refresh replaces the old rows instead of appending to
        // them.
        assertEquals(2, rows(screen).size)

        pair(phone)
        refresh(screen)
        // With only the phone paired, the list empties and a snackbar explains why.
        assertEquals(emptyList<String>(), rows(screen))
        assertEquals("No tiene ninguna impresora enlazada", snackbar(screen))
    }

    @Test
    fun unreadablePairedDevicesAreReported() {
        bluetooth.setEnabled(true)
        // A null bonded set is reported with an error snackbar rather than shown as an empty list.
        bluetooth.setBondedDevices(null)

        assertEquals("Error: no se puedo obtener dispositivos :(", snackbar(open()))
    }

    @Test
    fun choosingAPrinterSavesItsAddressAndCloses() {
        bluetooth.setEnabled(true)
        pair(phone, printer)
        val screen = open()

        // The phone is paired first but filtered out, so position 0 is the printer.
        shadowOf(screen.findViewById<ListView>(R.id.listView)).performItemClick(0)

        // The address is read straight from default shared preferences under the printer_address
        // key.
        assertEquals("00:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(app).getString("printer_address", null))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndFollowsItsState() {
        bluetooth.setEnabled(false)
        pair(printer)
        val screen = open()

        assertOff(screen)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).nextStartedActivityForResult.intent.action)

        broadcast(BluetoothAdapter.STATE_TURNING_ON)
        assertEquals("Bluetooth encendiendose...", status(screen))
        bluetooth.setEnabled(true)
        broadcast(BluetoothAdapter.STATE_ON)
        // Rows appear only once STATE_ON arrives with the adapter already enabled.
        assertEquals(listOf(" Termica (00:11:22:33:44:55) "), rows(screen))
        assertOn(screen)

        broadcast(BluetoothAdapter.STATE_TURNING_OFF)
        assertEquals("Bluetooth apagandose...", status(screen))
        broadcast(BluetoothAdapter.STATE_OFF)
        assertOff(screen)
    }
}

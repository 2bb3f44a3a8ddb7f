/*
 * Short helpers over Robolectric's shadows, shared by the activity tests. start() resolves intents
 * through the package manager as the system would, so the manifest's filters are tested too.
 * start(), broadcast() and idle() drain the main looper before returning, so assertions see
 * settled UI. idleUntil() covers work that a background thread posts later.
 */
package com.alvidor.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Test helpers: the phone that Robolectric stands in for, with its Bluetooth adapter, paired
 * devices and the activities that Android starts from an intent.
 */
val app get() = RuntimeEnvironment.getApplication()

val bluetooth get() = shadowOf(BluetoothAdapter.getDefaultAdapter())

fun device(name: String, address: String, majorClass: Int): BluetoothDevice =
    ShadowBluetoothDevice.newInstance(address).also {
        shadowOf(it).setName(name)
        shadowOf(it).setBluetoothClass(BluetoothClass(majorClass))
    }

/**
 * Replaces the whole bonded set rather than adding to it: pair(phone) after pair(printer) leaves
 * only the phone paired.
 */
fun pair(vararg devices: BluetoothDevice) = bluetooth.setBondedDevices(devices.toSet())

/** Starts the activity that the manifest gives the intent to, as Android would. */
fun <T : Activity> start(intent: Intent): T {
    // The !! fails the test when no manifest entry accepts the intent.
    val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(name) as Class<T>, intent).setup().get()
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the app's worker thread has posted what [done] waits for. */
fun idleUntil(done: () -> Boolean) {
    // Gives up after 5000 ms without failing, so the caller's next assertion reports whatever
    // never happened.
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        // The sleep leaves the worker thread time to run; idle() then runs what it posted to the
        // main looper.
        Thread.sleep(10)
        idle()
    }
}

fun broadcast(state: Int) {
    // Only the broadcast is sent, and the adapter's own enabled flag stays as it was, so tests
    // call setEnabled before announcing STATE_ON.
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    idle()
}

/*
 * Robolectric tests of the launcher screen. Each test resolves the launcher intent through the
 * manifest, starts the activity, and checks its toolbar menu or the activity it started next. With
 * no saved printer address, the screen opens printer selection at once. With one saved, it stays
 * put until the settings item is chosen.
 */
package com.alvidor.printer

import android.content.Intent
import android.support.v7.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setPackage limits resolution to this app, so start() finds whichever activity the manifest
     * marks as the launcher.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)

    @Test
    fun firstOpeningShowsTheMenuAndOpensPrinterSelection() {
        val main = start<MainActivity>(launcher)

        assertNotNull(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_settings))
        // nextStartedActivity removes the intent from the shadow's queue, and the !! fails the
        // test if that intent names no component.
        assertEquals(SelectPrinterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun openingWithAPrinterSavedStaysOnTheMainScreen() {
        Session(app).printerAddress = "00:11:22:33:44:55"

        // nextStartedActivity is null when the activity started nothing at all.
        assertNull(shadowOf(start<MainActivity>(launcher)).nextStartedActivity)
    }

    @Test
    fun settingsItemOpensPrinterSelection() {
        Session(app).printerAddress = "00:11:22:33:44:55"
        val main = start<MainActivity>(launcher)

        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)

        assertEquals(SelectPrinterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}

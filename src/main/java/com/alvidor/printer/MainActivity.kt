/*
 * Main screen with a toolbar and options menu that sends the user to SelectPrinterActivity when
 * Session holds no printer address, and again whenever the settings item is chosen.
 */
package com.alvidor.printer

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

class MainActivity : AppCompatActivity() {
    /**
     * Lazy, so the Session is built on first use in initialize, after the activity is created and
     * can act as a Context.
     */
    private val session by lazy { Session(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        initialize()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The settings item returns true to mark it handled; any other item, or a null item, falls
        // through to super.
        return when (item?.itemId) {
            R.id.action_settings -> {
                val intent = Intent(this, SelectPrinterActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initialize() {
        // isBlank treats an empty or whitespace-only address as unset, so the selection screen
        // opens on each creation until an address is saved.
        if(session.printerAddress.isBlank()) {
            startActivity(Intent(this, SelectPrinterActivity::class.java))
        }
    }

}

/*
 * Shows a short Snackbar with the given message, anchored to the activity's content root.
 */
package com.alvidor.printer

import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity

fun AppCompatActivity.snack(string: String) {
    Snackbar.make(findViewById(android.R.id.content), string, Snackbar.LENGTH_SHORT)
            .show()
}

/*
 * Writes debug messages to the device log under one fixed tag.
 */
package logging

import android.util.Log

object Logger {
    fun d(message: String) {
        Log.d("Logger", message)
    }
}

/*
 * Receives the dialog's button presses, each with an integer checkbox flag.
 */
package com.app.kabir

interface CallbackDialog {
    fun ok(checkboxFlag: Int)
    fun cancel(checkboxFlag: Int)
}

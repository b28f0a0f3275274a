/*
 * Builds a non-cancelable alert dialog from a custom layout whose image works as a toggle
 * checkbox. A local flag tracks the toggle, and the OK and Cancel listeners pass it to the
 * callback as 0 when checked and 1 when not. Neither listener dismisses the dialog.
 */
package com.app.kabir

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton

class Dialog : DialogFragment() {
    // The host activity, so the fragment manager can rebuild the dialog with no arguments.
    private val callbackDialog get() = requireActivity() as CallbackDialog
    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        val builder =  AlertDialog.Builder(context)
        // A null parent is passed because AlertDialog supplies the container once the view is set.
        val view = LayoutInflater.from(context).inflate(R.layout.my_dialog ,null, false)
        // Captured by the listeners, so the state lasts only for this dialog instance and is not
        // restored after recreation.
        var isChecked = false
        // Back presses and outside taps do not close the dialog.
        this.isCancelable = false
        view.findViewById<ImageView>(R.id.checkbox   ).setOnClickListener {
            if (isChecked){
                view.findViewById<ImageView>(R.id.checkbox   ).setImageResource(R.drawable.unchecked)
                isChecked = false
            }else{
                view.findViewById<ImageView>(R.id.checkbox   ).setImageResource(R.drawable.checked)
                isChecked=true
            }
        }
        view.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
             // The encoding is inverted: checked sends 0, unchecked sends 1.
             if (isChecked){
                 callbackDialog.cancel(0)
             }else{
                 callbackDialog.cancel(1)
             }
        }
        view.findViewById<MaterialButton>(R.id.btnOk).setOnClickListener{
            if (isChecked){
                callbackDialog.ok(0)
            }else{
                callbackDialog.ok(1)
            }
        }


        builder.setView(view)
        return builder.create()
    }
}

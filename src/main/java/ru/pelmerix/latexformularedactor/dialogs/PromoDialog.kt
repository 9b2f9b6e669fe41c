/*
 * Shows an alert dialog with a text field for a promo code and reports the outcome to its target
 * fragment through onActivityResult, as a started activity would. OK sends RESULT_OK with the
 * typed text stored under PROMO_CODE by getData. Cancel sends RESULT_CANCELED with no data. A
 * target fragment must be set before showing, since both buttons dereference it with !!.
 */
package ru.pelmerix.latexformularedactor.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import ru.pelmerix.latexformularedactor.R

class PromoDialog : DialogFragment() {

    companion object {
        const val PROMO_CODE = "promo_code"

        fun getData(code: String): Intent {
            val data = Intent()
            data.putExtra(PROMO_CODE, code)
            return data
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.promo_dialog, null)

        return AlertDialog.Builder(activity).setView(view).setTitle(R.string.enter_your_promo_code)
            .setPositiveButton(R.string.ok) { d, _ ->
                val editText = view.findViewById<EditText>(R.id.text_promo)
                val text = editText.text.toString()
                val data = getData(text)
                // The request code is whatever was passed when the target fragment was set, so the
                // receiver can tell this result apart from others.
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
                d.dismiss()
            }.setNegativeButton(R.string.cancel) { dialog, _ ->
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
                dialog.dismiss()
            }
            .create()
    }
}

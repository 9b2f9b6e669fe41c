/*
 * Builds an AlertDialog around a NumberPicker bounded to 6..72 and preset from QueryPreference. OK
 * writes the picked size before it publishes the action on ReactiveSubject, so whoever reacts to
 * the action reads the new size. Cancel only dismisses and leaves the stored size as it was.
 */
package ru.pelmerix.latexformularedactor.views.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import ru.pelmerix.latexformularedactor.QueryPreference
import ru.pelmerix.latexformularedactor.R
import ru.pelmerix.latexformularedactor.data.ActionData
import ru.pelmerix.latexformularedactor.reactive.ReactiveSubject

/**
 * Shows the stored text size. OK stores the picked one and tells the editor through
 * ACTION_SET_TEXT_SIZE.
 */
class SetFontSizeDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent is null because the dialog, not a view hierarchy, hosts this layout, so no
        // layout params come from a parent.
        val view = LayoutInflater.from(activity).inflate(R.layout.font_size_dialog, null)
        val picker = view.findViewById<NumberPicker>(R.id.text_size)
        picker.minValue = 6
        picker.maxValue = 72
        picker.value = QueryPreference.getTextSize(activity!!)

        return AlertDialog.Builder(activity).setView(view).setTitle(R.string.text_size)
            .setPositiveButton(R.string.ok) { d, _ ->
                QueryPreference.setTextSize(activity!!, picker.value)
                ReactiveSubject.next(ActionData(ActionData.ACTION_SET_TEXT_SIZE))
                d.dismiss()
            }.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
    }
}

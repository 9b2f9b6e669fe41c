/*
 * A BottomSheetBehavior with the (Context, AttributeSet) constructor that a layout needs to name
 * it as a view's behaviour; init() only sets the state.
 */
package ru.pelmerix.latexformularedactor.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The bottom-sheet behaviour of the main screen's bottom_sheet.
 */
class SheetViewBehavior(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<LinearLayout>(context, attrs) {

    /**
     * The sheet starts expanded.
     */
    fun init() {
        state = STATE_EXPANDED
    }
}

package ru.pelmerix.latexformularedactor.database

import android.database.Cursor
import android.database.CursorWrapper
import ru.pelmerix.latexformularedactor.data.FormulaData

class LatexCursorWrapper(cursor: Cursor): CursorWrapper(cursor) {

    /**
     * Reads the row the cursor is on, so the cursor must be positioned on a row. The column names
     * must match the table created in LatexDbHelper.
     */
    fun getFormulaData(): FormulaData{
        val uuidString = getString(getColumnIndex("uuid"))
        val dateCreated = getLong(getColumnIndex("date_created"))
        val dateEdit = getLong(getColumnIndex("date_edit"))
        val latex = getString(getColumnIndex("latex"))

        return FormulaData(uuidString).apply {
            this.dateCreated = dateCreated
            this.dateEdit = dateEdit
            this.latex = latex
        }
    }
}

/*
 * Turns the current row of a formulas-table cursor into a FormulaData, looking each column up by
 * name so the column order of the query does not matter.
 */
package ru.pelmerix.latexformularedactor.database

import android.database.Cursor
import android.database.CursorWrapper
import ru.pelmerix.latexformularedactor.data.FormulaData
import ru.pelmerix.latexformularedactor.database.LatexDbSchema.TableFormulas.Cols

class LatexCursorWrapper(cursor: Cursor): CursorWrapper(cursor) {

    fun getFormulaData(): FormulaData{
        // An id that is not a valid UUID string makes UUID.fromString, and so the FormulaData
        // constructor, throw.
        val uuidString = getString(getColumnIndex(Cols.ID))
        val dateCreated = getLong(getColumnIndex(Cols.DATE_CREATED))
        val dateEdit = getLong(getColumnIndex(Cols.DATE_EDIT))
        val latex = getString(getColumnIndex(Cols.LATEX))

        return FormulaData(uuidString).apply {
            this.dateCreated = dateCreated
            this.dateEdit = dateEdit
            this.latex = latex
        }
    }
}

/*
 * Keeps one writable SQLite connection in the companion and offers create-or-update, lookup,
 * listing and deletion of formula rows over it. Constructing a LatexDatabase opens the connection
 * once through LatexDbHelper; any companion call made earlier fails because mDatabase is still
 * unset. Reads go through queryFormulaData, which sorts rows newest edit first and wraps the
 * cursor so rows become FormulaData. Writes turn a FormulaData into ContentValues keyed by the
 * schema columns.
 */
package ru.pelmerix.latexformularedactor.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import ru.pelmerix.latexformularedactor.data.FormulaData
import ru.pelmerix.latexformularedactor.database.LatexDbSchema.TableFormulas
import ru.pelmerix.latexformularedactor.database.LatexDbSchema.TableFormulas.Cols

class LatexDatabase(context: Context){

    companion object{

        /**
         * Guards the init block so that later constructions reuse the first connection instead of
         * opening another.
         */
        var isInit = false
        private lateinit var mDatabase: SQLiteDatabase


        fun getFormulas(): List<FormulaData> {
            val formulas = mutableListOf<FormulaData>()

            val cursor = queryFormulaData(null, null)

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {

                formulas.add(cursor.getFormulaData())
                cursor.moveToNext()
            }
            cursor.close()

            return formulas
        }

        fun setFormula(formulaData: FormulaData){
            // Inserts or updates by id: one lookup decides between insert and update, because the
            // table is created with no unique key for an insert to conflict on.
            if (getFormula(formulaData.id.toString()) == null){
                addFormula(formulaData)
            }else{
                updateFormula(formulaData)
            }
        }

        private fun addFormula(formulaData: FormulaData){
            val contentValue = getContentValue(formulaData)
            mDatabase.insert(TableFormulas.NAME, null, contentValue)
        }

        private fun updateFormula(formulaData: FormulaData){
            val uuidString = formulaData.id.toString()
            val whereClause = "${Cols.ID}=?"
            val contentValue = getContentValue(formulaData)
            mDatabase.update(
                TableFormulas.NAME,
                contentValue,
                whereClause,
                arrayOf(uuidString))
        }

        fun getFormula(uuidString: String): FormulaData? {

            val whereClause = "${Cols.ID}=?"

            val cursor = queryFormulaData(whereClause, arrayOf(uuidString))

            cursor.moveToFirst()
            if (cursor.isAfterLast) {
                cursor.close()
                return null
            }

            // Only the first matching row is read, so with duplicate ids this is the one with the
            // newest edit time.
            return cursor.getFormulaData().also { cursor.close() }
        }

        fun deleteFormulaData(uuidString: String) {

            val whereClause = "${Cols.ID}=?"

            mDatabase.delete(TableFormulas.NAME, whereClause, arrayOf(uuidString))
        }

        private fun queryFormulaData(whereClause: String? , whereArgs: Array<String>?): LatexCursorWrapper{
            val cursor = mDatabase.query(
                TableFormulas.NAME,
                null,
                whereClause,
                whereArgs,
                null,
                null,
                "${Cols.DATE_EDIT} DESC"
            )

            return LatexCursorWrapper(cursor)
        }

        private fun getContentValue(formulaData: FormulaData): ContentValues{
            return ContentValues().apply {
                put(Cols.ID, formulaData.id.toString())
                put(Cols.DATE_CREATED, formulaData.dateCreated)
                put(Cols.DATE_EDIT, formulaData.dateEdit)
                put(Cols.LATEX, formulaData.latex)
            }
        }

    }

    init {
        if (!isInit){
            // Keeps the application context so the connection outlives the activity that made the
            // first call.
            val context = context.applicationContext
            mDatabase = LatexDbHelper(context).writableDatabase
            isInit = true
        }
    }
}

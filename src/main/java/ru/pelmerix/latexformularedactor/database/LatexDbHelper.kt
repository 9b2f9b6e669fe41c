/*
 * Creates the formulas table in latex.db at schema version 1 the first time the database file is
 * opened.
 */
package ru.pelmerix.latexformularedactor.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ru.pelmerix.latexformularedactor.database.LatexDbSchema.TableFormulas
import ru.pelmerix.latexformularedactor.database.LatexDbSchema.TableFormulas.Cols

class LatexDbHelper(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, VERSION) {


    override fun onCreate(db: SQLiteDatabase?) {
        if (db == null) return

        // Columns are declared without types or constraints, so SQLite gives them no type affinity
        // and accepts duplicate ids.
        db.execSQL("create table " + TableFormulas.NAME + "(" +
                Cols.ID + ", " +
                Cols.DATE_CREATED + ", " +
                Cols.DATE_EDIT + ", " +
                Cols.LATEX +
                ")")

    }

    /**
     * A version bump therefore leaves the existing rows and schema as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    companion object{
        private const val DATABASE_NAME = "latex.db"
        private const val VERSION = 1
    }
}

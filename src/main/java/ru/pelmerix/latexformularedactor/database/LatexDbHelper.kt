package ru.pelmerix.latexformularedactor.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LatexDbHelper(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, VERSION) {


    override fun onCreate(db: SQLiteDatabase?) {
        if (db == null) return

        // The columns have no declared type, so SQLite stores each value with the type it was
        // given.
        db.execSQL("create table formulas(" +
                "uuid, " +
                "date_created, " +
                "date_edit, " +
                "latex" +
                ")")

    }

    /**
     * Does nothing, so raising VERSION would leave the existing table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    companion object{
        private const val DATABASE_NAME = "latex.db"
        private const val VERSION = 1
    }
}

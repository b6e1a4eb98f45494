package com.evralin.hub

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Named text records in an SQLite database. close() comes from SQLiteOpenHelper.
 */
class LocalRecords(context: Context) : SQLiteOpenHelper(context, "evralin-records.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE records (name TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun read(name: String): String? =
        readableDatabase.rawQuery("SELECT value FROM records WHERE name = ?", arrayOf(name)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * Null removes the record. A failed insert returns -1, which check turns into an exception.
     */
    fun write(name: String, value: String?) {
        if (value == null) {
            writableDatabase.delete("records", "name = ?", arrayOf(name))
            return
        }
        val row = ContentValues().apply { put("name", name); put("value", value) }
        check(writableDatabase.insertWithOnConflict("records", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    fun clearRecords() {
        writableDatabase.delete("records", null, null)
    }
}

/*
 * Creates and migrates the SQLite store for favourites, recently opened hymns, and services with
 * their ordered hymn items. A fresh install builds the version 1 tables and then runs the same
 * column additions as the upgrade from version 1, so both paths end with the same version 2
 * schema.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class PersonalDatabase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 2) {
    /**
     * SQLite leaves foreign keys off for each connection, so without this the ON DELETE CASCADE
     * from service_items to services would not remove a deleted service's items.
     */
    override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE favorites (hymn_id TEXT PRIMARY KEY NOT NULL)")
        db.execSQL("CREATE TABLE recents (hymn_id TEXT PRIMARY KEY NOT NULL, opened_at INTEGER NOT NULL, page INTEGER NOT NULL CHECK(page >= 0), notes_view INTEGER NOT NULL CHECK(notes_view IN (0, 1)))")
        db.execSQL("CREATE TABLE services (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE service_items (id TEXT PRIMARY KEY NOT NULL, service_id TEXT NOT NULL REFERENCES services(id) ON DELETE CASCADE, hymn_id TEXT NOT NULL, section TEXT NOT NULL DEFAULT '', notes TEXT NOT NULL DEFAULT '', position INTEGER NOT NULL CHECK(position >= 0))")
        // Serves reading one service's items in position order.
        db.execSQL("CREATE INDEX service_items_order ON service_items(service_id, position)")
        addSections(db)
    }

    /**
     * A version 1 database gains the section columns; no other upgrade step exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { if (oldVersion < 2) addSections(db) }

    private fun addSections(db: SQLiteDatabase) {
        // Each added column is NOT NULL with a default, so ALTER TABLE can fill the rows that
        // already exist.
        db.execSQL("ALTER TABLE services ADD COLUMN sections_json TEXT NOT NULL DEFAULT '[]'")
        db.execSQL("ALTER TABLE services ADD COLUMN template_id TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE service_items ADD COLUMN section_id TEXT NOT NULL DEFAULT ''")
    }
}

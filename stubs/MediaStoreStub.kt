package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Stand-in for the phone's MediaStore (the system provider behind authority "media"): audio rows
 * kept in an in-memory SQLite table with MediaStore's column names, queried with the caller's
 * projection, selection and order. Tests and runs register it with
 * `Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")` and add songs by insert.
 */
class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, " +
            "album_id INTEGER, duration INTEGER, is_music INTEGER DEFAULT 1, _data TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query("audio", projection, selection, args, null, null, order)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("audio", null, values))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("audio", selection, args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("audio", values, selection, args)
    override fun getType(uri: Uri): String? = null
}

package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the phone's MediaStore (the system provider behind authority "media"): audio rows
 * kept in an in-memory SQLite table with MediaStore's column names, queried with the caller's
 * projection, selection and order, and opened as the file in their `_data` column; album art
 * rows (album_id, _data) likewise under audio/albumart. Tests and runs register it with
 * `Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")` and add songs by insert.
 */
class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, " +
            "album_id INTEGER, duration INTEGER, is_music INTEGER DEFAULT 1, _data TEXT, mime_type TEXT)")
        db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)")
        return true
    }

    private fun table(uri: Uri) = if ("albumart" in uri.pathSegments) "albumart" else "audio"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query(table(uri), projection, selection, args, null, null, order)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val key = if (table(uri) == "albumart") "album_id" else "_id"
        val path = db.query(table(uri), arrayOf("_data"), "$key = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(table(uri), selection, args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update(table(uri), values, selection, args)
    override fun getType(uri: Uri): String? = if (table(uri) == "albumart") "image/png"
        else db.query("audio", arrayOf("mime_type"), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
}

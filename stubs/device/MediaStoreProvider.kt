/*
 * Stand-in for the device's media store (authority "media"), which Robolectric does not have; the
 * example host and the tests register it. Each inserted item is a file under the public folder its
 * relative path names (Pictures, Movies or Download by default); queries answer _id, _data,
 * _display_name, relative_path, size and mime_type, and streams read and write the file.
 */
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class MediaStoreProvider : ContentProvider() {
    private class Item(val id: Long, val file: File, val relativePath: String, val mimeType: String)

    private val items = LinkedHashMap<Long, Item>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = items.size + 1L
        val path = uri.path ?: ""
        val folder = values?.getAsString(MediaColumns.RELATIVE_PATH)?.trimEnd('/') ?: when {
            path.contains("/images/") -> Environment.DIRECTORY_PICTURES
            path.contains("/video/") -> Environment.DIRECTORY_MOVIES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val dir = Environment.getExternalStoragePublicDirectory(folder).apply { mkdirs() }
        val name = values?.getAsString(MediaColumns.DISPLAY_NAME) ?: "media_$id"
        val file = File(dir, name).let { if (it.exists()) File(dir, "${id}_$name") else it }
        file.createNewFile()
        val mimeType = values?.getAsString(MediaColumns.MIME_TYPE)
            ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        items[id] = Item(id, file, "$folder/", mimeType)
        return ContentUris.withAppendedId(uri, id)
    }

    private fun find(uri: Uri): Item? = uri.lastPathSegment?.toLongOrNull()?.let { items[it] }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DATA, MediaColumns.DISPLAY_NAME,
            MediaColumns.RELATIVE_PATH, MediaColumns.SIZE, MediaColumns.MIME_TYPE)
        val cursor = MatrixCursor(columns)
        // Rows are found only by the numeric id that ends the URI and the selection is ignored, so
        // a collection URI gives an empty cursor here; the real media store filters a collection
        // by the selection.
        val item = find(uri) ?: return cursor
        cursor.addRow(columns.map {
            when (it) {
                MediaColumns._ID -> item.id
                MediaColumns.DATA -> item.file.absolutePath
                MediaColumns.DISPLAY_NAME -> item.file.name
                MediaColumns.RELATIVE_PATH -> item.relativePath
                MediaColumns.SIZE -> item.file.length()
                MediaColumns.MIME_TYPE -> item.mimeType
                else -> null
            }
        })
        return cursor
    }

    override fun getType(uri: Uri): String? = find(uri)?.mimeType

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val item = find(uri) ?: throw FileNotFoundException("No media item $uri")
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Update and delete change nothing and report 0 rows here, whereas the real media store
     * applies them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}

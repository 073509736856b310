/*
 * Abstract ContentProvider base that throws on getType, query, insert, delete and update, leaving
 * subclasses to implement only onCreate.
 */
package app.lifecycle

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

abstract class StubContentProvider : ContentProvider() {
    /**
     * Each override's return type is inferred as Nothing, which Kotlin accepts as a subtype of the
     * declared return type.
     */
    override fun getType(uri: Uri) = throw Exception("unimplemented")
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = throw Exception("unimplemented")
    override fun insert(uri: Uri, values: ContentValues?) = throw Exception("unimplemented")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw Exception("unimplemented")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw Exception("unimplemented")
}

// Stand-in for androidx.core's FileProvider: content URIs for files under the cache-path roots of
// the provider's FILE_PROVIDER_PATHS xml.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.'))

    /**
     * Gives no cursor, whereas AndroidX returns the display name and size. Delete, below, also
     * keeps the file, which AndroidX deletes.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // A file under no root makes first throw NoSuchElementException, whereas AndroidX
            // throws IllegalArgumentException.
            val (name, root) = roots(context, authority).entries.first { path.startsWith(it.value.path + "/") }
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(path.substring(root.path.length + 1), "/"))
                .build()
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val xml = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No FILE_PROVIDER_PATHS for $authority")
            val roots = mutableMapOf<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // Only cache-path entries become roots, whereas AndroidX also reads files-path,
                // external-path and the other path tags.
                if (xml.eventType == XmlPullParser.START_TAG && xml.name == "cache-path") {
                    roots[xml.getAttributeValue(null, "name")] = File(context.cacheDir, xml.getAttributeValue(null, "path").orEmpty()).canonicalFile
                }
            }
            return roots
        }
    }
}

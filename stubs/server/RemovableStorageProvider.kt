// Stand-in for a USB stick / SD card as Android's external storage documents provider
// (com.android.externalstorage.documents) shows it: a removable volume backed by a folder of this
// machine. Handles what the recording code calls: list children, create, open and delete documents.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * Maps each document ID to the path after its colon under root, which must be set before query,
 * call or openFile resolve any ID.
 */
class RemovableStorageProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        const val VOLUME = "1A2B-3C4D"
        /** The volume's content; set by the test. */
        lateinit var root: File

        fun treeUri(folder: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "$VOLUME:$folder")
    }

    private fun file(documentId: String): File = File(root, documentId.substringAfter(':'))

    private fun treeOf(uri: Uri): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, DocumentsContract.getTreeDocumentId(uri))

    override fun onCreate() = true

    /**
     * Answers every query as a listing of the URI's children and ignores selection and sort,
     * unlike Android's provider, which also answers single-document queries.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE)
        val parentId = DocumentsContract.getDocumentId(uri)
        val cursor = MatrixCursor(columns)
        file(parentId).listFiles().orEmpty().forEach { child ->
            val values = mapOf(
                Document.COLUMN_DOCUMENT_ID to "$parentId/${child.name}",
                Document.COLUMN_DISPLAY_NAME to child.name,
                Document.COLUMN_SIZE to child.length(),
                Document.COLUMN_LAST_MODIFIED to child.lastModified(),
                Document.COLUMN_MIME_TYPE to when {
                    child.isDirectory -> Document.MIME_TYPE_DIR
                    child.name.endsWith(".ts") -> "video/mp2t"
                    else -> "application/octet-stream"
                }
            )
            cursor.addRow(columns.map { values[it] })
        }
        return cursor
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val target = extras?.getParcelable<Uri>(DocumentsContract.EXTRA_URI) ?: return null
        val documentId = DocumentsContract.getDocumentId(target)
        return when (method) {
            "android:createDocument" -> {
                val name = extras.getString(Document.COLUMN_DISPLAY_NAME).orEmpty()
                File(file(documentId), name).createNewFile()
                Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(treeOf(target), "$documentId/$name")) }
            }
            "android:deleteDocument" -> if (file(documentId).delete()) Bundle() else throw IllegalStateException("not deleted")
            else -> null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Always video/mp2t, unlike Android's provider, which gives each document's own type.
     */
    override fun getType(uri: Uri): String = "video/mp2t"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

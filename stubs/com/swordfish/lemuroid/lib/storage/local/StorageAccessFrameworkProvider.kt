// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): lists the files of the
// folder the user chose.
package com.swordfish.lemuroid.lib.storage.local

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File

class StorageAccessFrameworkProvider(context: Context) {

    /**
     * A document tree such as "primary:Download" is read from the same place under external storage
     * that the app's import copies files to; a file URI or a plain path is read as it is. A folder
     * that does not exist gives no files.
     */
    fun listFiles(folder: Uri): Sequence<File> {
        val directory = if (folder.scheme == "content" && DocumentsContract.isTreeUri(folder)) {
            val documentId = DocumentsContract.getTreeDocumentId(folder)
            File(Environment.getExternalStorageDirectory(), documentId.substringAfter(':'))
        } else {
            File(folder.path ?: return emptySequence())
        }
        return directory.walk().filter { it.isFile }
    }
}

package importer

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Copies a picked document into the games folder.
 */
object FileImporter {
    /**
     * Writes the content of uri to folder under source's file name, then runs onDone.
     */
    fun copy(context: Context, uri: Uri, source: File, folder: File, onDone: () -> Unit) {
        folder.mkdirs()
        context.contentResolver.openInputStream(uri)?.use { input ->
            File(folder, source.name).outputStream().use { input.copyTo(it) }
        }
        onDone()
    }
}

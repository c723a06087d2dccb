/*
 * Creates timestamp-named JPEG files in the app cache, either empty camera targets or copies of a
 * Uri's content.
 */
package id.ac.ralverio.absensi.util

import android.content.Context
import android.net.Uri
import java.io.File

object FileUtils {
    fun newCameraFile(context: Context): File {
        val directory = File(context.cacheDir, "camera").apply { mkdirs() }
        return File(directory, "attendance-${System.currentTimeMillis()}.jpg")
    }

    fun copyUriToCache(context: Context, uri: Uri, prefix: String): File {
        val output = File(context.cacheDir, "$prefix-${System.currentTimeMillis()}.jpg")
        // A null stream from the resolver is raised as IllegalArgumentException before any output
        // file is written.
        context.contentResolver.openInputStream(uri)?.use { input ->
            output.outputStream().use { out -> input.copyTo(out) }
        } ?: throw IllegalArgumentException("File tidak dapat dibaca.")
        return output
    }
}

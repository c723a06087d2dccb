/*
 * Converts a failure into user-facing text, preferring the server's JSON message on HTTP errors.
 */
package id.ac.ralverio.absensi.util

import com.google.gson.Gson
import id.ac.ralverio.absensi.data.ApiEnvelope
import retrofit2.HttpException

fun Throwable.userMessage(): String {
    if (this is HttpException) {
        val fallback = "Server menolak permintaan (${code()})."
        // Unreadable or non-JSON bodies and blank messages all yield the status-code fallback.
        return runCatching {
            val raw = response()?.errorBody()?.string().orEmpty()
            Gson().fromJson(raw, ApiEnvelope::class.java)?.message?.takeIf { it.isNotBlank() } ?: fallback
        }.getOrDefault(fallback)
    }

    return message ?: "Terjadi kesalahan."
}

/*
 * Generic response wrapper holding a success flag, a message and an optional payload.
 */
package id.ac.ralverio.absensi.data

data class ApiEnvelope<T>(
    val ok: Boolean,
    val message: String = "",
    val data: T? = null,
)

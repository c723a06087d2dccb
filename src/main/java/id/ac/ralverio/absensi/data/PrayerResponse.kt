/*
 * Wraps a status code and message; data defaults to null unless a PrayerMonth is given.
 */
package id.ac.ralverio.absensi.data

data class PrayerResponse(
    val code: Int,
    val message: String,
    val data: PrayerMonth? = null
)

/*
 * Carries the same region, month and year fields that identify a PrayerMonth.
 */
package id.ac.ralverio.absensi.data

data class PrayerRequest(
    val provinsi: String,
    val kabkota: String,
    val bulan: Int,
    val tahun: Int
)

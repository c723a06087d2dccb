/*
 * Holds one day of a prayer schedule, keeping every time as a string; the tanggal_lengkap JSON key
 * maps to tanggalLengkap.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class PrayerDay(
    val tanggal: Int,
    @SerializedName("tanggal_lengkap") val tanggalLengkap: String,
    val hari: String,
    val imsak: String,
    val subuh: String,
    val terbit: String,
    val dhuha: String,
    val dzuhur: String,
    val ashar: String,
    val maghrib: String,
    val isya: String
)

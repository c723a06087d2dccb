/*
 * Groups one region's daily PrayerDay entries for a month; jadwal defaults to an empty list when
 * the constructor omits it.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class PrayerMonth(
    val provinsi: String,
    val kabkota: String,
    val bulan: Int,
    val tahun: Int,
    @SerializedName("bulan_nama") val bulanNama: String,
    val jadwal: List<PrayerDay> = emptyList()
)

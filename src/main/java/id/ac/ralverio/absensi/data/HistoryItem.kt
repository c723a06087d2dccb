/*
 * Holds one attendance record parsed from JSON by Gson, with snake_case keys mapped onto camelCase
 * properties.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

/**
 * Only id and workDate are non-null, so a record may lack a status, check-in, check-out, distances
 * or overtime times.
 */
data class HistoryItem(
    val id: Int,
    @SerializedName("work_date") val workDate: String,
    val status: String?,
    @SerializedName("checkin_at") val checkinAt: String?,
    @SerializedName("checkout_at") val checkoutAt: String?,
    @SerializedName("checkin_distance_m") val checkinDistanceM: Double?,
    @SerializedName("checkout_distance_m") val checkoutDistanceM: Double?,
    @SerializedName("overtime_started_at") val overtimeStartedAt: String?,
    @SerializedName("overtime_ended_at") val overtimeEndedAt: String?,
    val location: String?
)

/*
 * Holds one leave request read from JSON, with snake_case keys such as start_date mapped by Gson.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

/**
 * Only reviewedAt is nullable.
 */
data class LeaveItem(
    val id: Int,
    val type: String,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    val reason: String,
    val status: String,
    @SerializedName("reviewed_at") val reviewedAt: String?
)

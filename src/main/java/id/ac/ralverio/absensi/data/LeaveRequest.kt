/*
 * Carries a new leave request's type, date range and reason, serialized with snake_case keys.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class LeaveRequest(
    val type: String,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    val reason: String
)

/*
 * Gson-mapped upcoming shift: the date and start and end times stay raw strings read from
 * snake_case keys, and location may be null.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class NextSchedule(
    val id: Int,
    @SerializedName("work_date") val workDate: String,
    val shift: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    val location: String?
)

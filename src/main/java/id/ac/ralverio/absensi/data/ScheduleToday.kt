/*
 * Describes one shift, its id and its start and end times, mapping the snake_case JSON time keys
 * for Gson.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class ScheduleToday(
    val id: Int,
    val shift: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String
)

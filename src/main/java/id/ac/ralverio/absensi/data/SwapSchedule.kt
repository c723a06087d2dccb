/*
 * Describes one employee's scheduled shift on a work date, mapping the snake_case JSON keys for
 * Gson.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class SwapSchedule(
    val id: Int,
    @SerializedName("work_date") val workDate: String,
    @SerializedName("employee_id") val employeeId: Int,
    val employee: String? = null,
    val shift: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    val location: String?
)

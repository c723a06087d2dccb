/*
 * Groups the employee, attendance state, today's and next schedule, and location data read from
 * one JSON object.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

/**
 * The schedule fields may be null, and locations defaults to null when a Kotlin caller omits it.
 */
data class HomeData(
    val employee: EmployeeMini,
    val attendance: AttendanceState,
    val schedule: ScheduleToday?,
    @SerializedName("next_schedule") val nextSchedule: NextSchedule?,
    val location: LocationInfo,
    val locations: List<LocationInfo>? = null
)

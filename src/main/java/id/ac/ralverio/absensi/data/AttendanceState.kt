/*
 * Gson model of one attendance record with nested break, permission and overtime state, where
 * @SerializedName maps the snake_case JSON keys. The break key needs its own mapping because break
 * is a Kotlin keyword.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class AttendanceState(
    val exists: Boolean,
    val mode: String,
    val status: String?,
    @SerializedName("checkin_at") val checkinAt: String?,
    @SerializedName("checkout_at") val checkoutAt: String?,
    @SerializedName("checkin_time") val checkinTime: String?,
    @SerializedName("checkout_time") val checkoutTime: String?,
    @SerializedName("human_error_note") val humanErrorNote: String?,
    @SerializedName("leave_type") val leaveType: String?,
    @SerializedName("break") val breakInfo: BreakState,
    val permission: PermissionState? = null,
    val overtime: OvertimeState,
)

/*
 * Describes one shift swap request for a work date, keeping the requester and target ids, names
 * and shifts plus the reason and status, mapped from snake_case JSON keys for Gson.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class SwapHistory(
    val id: Int,
    @SerializedName("requester_employee_id") val requesterEmployeeId: Int,
    @SerializedName("target_employee_id") val targetEmployeeId: Int,
    @SerializedName("work_date") val workDate: String,
    val reason: String,
    val status: String,
    @SerializedName("requester_name") val requesterName: String,
    @SerializedName("target_name") val targetName: String,
    @SerializedName("requester_shift") val requesterShift: String,
    @SerializedName("target_shift") val targetShift: String
)

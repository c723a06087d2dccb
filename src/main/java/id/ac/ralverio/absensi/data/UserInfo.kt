/*
 * Gson-mapped user record; the JSON key employee_id fills employeeId, while nik and position may
 * be null.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class UserInfo(
    val id: Int,
    @SerializedName("employee_id") val employeeId: Int,
    val name: String,
    val email: String,
    val nik: String?,
    val position: String?
)

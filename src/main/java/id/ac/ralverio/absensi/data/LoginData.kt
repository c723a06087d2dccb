/*
 * Gson-mapped login result with the token, its lifetime in days, and the user.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class LoginData(
    val token: String,
    @SerializedName("expires_in_days") val expiresInDays: Int,
    val user: UserInfo
)

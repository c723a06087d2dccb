/*
 * Login payload that Gson serializes, sending deviceName under the "device_name" key.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String
)

/*
 * Holds a user profile read from JSON by Gson. The @SerializedName annotations map snake_case keys
 * to camelCase properties, and unannotated properties match keys of the same name.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

/**
 * Only id and name are declared non-null. Every other field is nullable, so an absent or null key
 * reads as null, and callers must handle that for each optional field.
 */
data class ProfileData(
    val id: Int,
    val nik: String?,
    val name: String,
    val position: String?,
    val photo: String?,
    val gender: String?,
    @SerializedName("birth_place") val birthPlace: String?,
    @SerializedName("birth_date") val birthDate: String?,
    val phone: String?,
    val address: String?,
    @SerializedName("emergency_name") val emergencyName: String?,
    @SerializedName("emergency_phone") val emergencyPhone: String?,
    @SerializedName("bank_name") val bankName: String?,
    @SerializedName("bank_account") val bankAccount: String?,
    @SerializedName("bank_account_name") val bankAccountName: String?,
    @SerializedName("employment_status") val employmentStatus: String?,
    @SerializedName("join_date") val joinDate: String?,
    val location: String?,
    @SerializedName("location_address") val locationAddress: String?,
    val latitude: Double?,
    val longitude: Double?,
    @SerializedName("radius_m") val radiusM: Int?,
    val email: String?,
    @SerializedName("allowed_ip") val allowedIp: String?,
    @SerializedName("last_ip") val lastIp: String?,
    @SerializedName("last_login_at") val lastLoginAt: String?,
)

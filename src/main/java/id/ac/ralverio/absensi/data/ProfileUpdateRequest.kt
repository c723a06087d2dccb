/*
 * Carries the editable profile fields to be sent as JSON, using the same snake_case keys that
 * ProfileData reads.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

/**
 * Only gender may be null, so every other field must be supplied when building a request.
 */
data class ProfileUpdateRequest(
    val gender: String?,
    @SerializedName("birth_place")        val birthPlace: String,
    @SerializedName("birth_date")         val birthDate: String,
    val phone: String,
    val address: String,
    @SerializedName("emergency_name")     val emergencyName: String,
    @SerializedName("emergency_phone")    val emergencyPhone: String,
    @SerializedName("bank_name")          val bankName: String,
    @SerializedName("bank_account")       val bankAccount: String,
    @SerializedName("bank_account_name")  val bankAccountName: String,
)

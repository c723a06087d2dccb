/*
 * Carries the optional result fields of an action; any field the JSON omits stays null.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class SimpleActionData(
    @SerializedName("distance_m") val distanceM: Double? = null,
    val slot: Int? = null,
    val type: String? = null,
    val status: String? = null
)

/*
 * Holds a distance, the allowed radius and the accuracy in metres, each parsed from a snake_case
 * JSON key.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class LocationCheckData(
    @SerializedName("distance_m") val distanceM: Double,
    @SerializedName("radius_m") val radiusM: Double,
    @SerializedName("accuracy_m") val accuracyM: Double
)

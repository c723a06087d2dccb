/*
 * Gson-mapped location record: id and coordinates may be null, and the radius comes from the
 * "radius_m" key.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class LocationInfo(
    val id: Int?,
    val name: String,
    val address: String,
    val latitude: Double?,
    val longitude: Double?,
    @SerializedName("radius_m") val radiusM: Int
)

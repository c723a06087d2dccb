/*
 * Holds one location fix: latitude, longitude and its reported accuracy.
 */
package id.ac.ralverio.absensi.util

data class GpsPoint(
    val lat: Double,
    val lon: Double,
    val accuracy: Float
)

/*
 * Suspends until the fused location provider delivers one high-accuracy fix, then returns it as a
 * GpsPoint. The caller must already hold location permission, since the lint check is suppressed
 * rather than enforced.
 */
package id.ac.ralverio.absensi.util

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object LocationHelper {
    @SuppressLint("MissingPermission")
    suspend fun current(context: Context): GpsPoint = suspendCancellableCoroutine { continuation ->
        val client = LocationServices.getFusedLocationProviderClient(context)
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                if (location == null) {
                    // A successful task can still carry no location, which is turned into an
                    // exception rather than a default point.
                    continuation.resumeWithException(IllegalStateException("Lokasi GPS tidak tersedia."))
                } else {
                    continuation.resume(GpsPoint(location.latitude, location.longitude, location.accuracy))
                }
            }
            .addOnFailureListener { error ->
                continuation.resumeWithException(error)
            }
    }
}

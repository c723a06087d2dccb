/*
 * Declares the prayer-schedule call, posting a PrayerRequest as the JSON body.
 */
package id.ac.ralverio.absensi.data

import retrofit2.http.Body
import retrofit2.http.POST

interface PrayerApiService {
    @POST("api/v2/shalat")
    suspend fun schedule(@Body request: PrayerRequest): PrayerResponse
}

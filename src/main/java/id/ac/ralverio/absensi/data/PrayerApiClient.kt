/*
 * Builds one shared Retrofit service for the prayer-schedule API, using Gson conversion and fixed
 * OkHttp connect, read and write timeouts.
 */
package id.ac.ralverio.absensi.data

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object PrayerApiClient {
    /**
     * Built on first access; lazy's default synchronized mode gives concurrent callers the same
     * instance.
     */
    val service: PrayerApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("absensi.prayer.url") ?: "https://equran.id/")
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PrayerApiService::class.java)
    }
}

/*
 * Lazily builds one shared Retrofit ApiService. Double-checked locking on a volatile field makes
 * concurrent first calls create only one instance. Every request goes through an interceptor that
 * asks for JSON and adds a bearer token read from SessionStore on each send, so a token saved
 * after the service was built is still used.
 */
package id.ac.ralverio.absensi.data

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    @Volatile private var service: ApiService? = null

    fun service(context: Context): ApiService {
        return service ?: synchronized(this) {
            // The application context is used so the cached service does not keep an activity
            // alive.
            service ?: build(context.applicationContext).also { service = it }
        }
    }

    private fun build(context: Context): ApiService {
        val store = SessionStore(context)
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Accept", "application/json")
                    .apply {
                        // A null or blank token leaves the Authorization header off entirely.
                        store.token?.takeIf { it.isNotBlank() }?.let {
                            header("Authorization", "Bearer $it")
                        }
                    }
                    .build()
                chain.proceed(request)
            }
            .build()

        // A JVM system property can override the default base URL, and Retrofit requires the base
        // URL to end with a slash.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("absensi.api.url") ?: "https://attendance-api.example/api/mobile/")
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

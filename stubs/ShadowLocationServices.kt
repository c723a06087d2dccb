// Stand-in for the device's GPS (Google Play services' fused location provider, which Robolectric lacks), used by the
// tests and the start command: a Robolectric shadow of LocationServices, registered in
// src/test/resources/robolectric.properties (shadows=...), so LocationHelper stays as it is. The client answers
// getCurrentLocation/getLastLocation with Android LocationManager's last "gps" fix (a run sets it with Robolectric's
// ShadowLocationManager.simulateLocation, see AppEnv.gps); with none set the Task succeeds with null.
// Both overloads are shadowed: Kotlin picks the Activity one for `getFusedLocationProviderClient(this)` in an Activity.
package id.ac.ralverio.absensi.stubs

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val app = context.applicationContext
            val type = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "getCurrentLocation", "getLastLocation" -> Tasks.forResult(
                        app.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    "toString" -> "ShadowLocationServices.FusedLocationProviderClient"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    else -> if (method.returnType == Task::class.java) Tasks.forException<Any>(UnsupportedOperationException(method.name))
                        else throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
        }

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = getFusedLocationProviderClient(activity as Context)
    }
}

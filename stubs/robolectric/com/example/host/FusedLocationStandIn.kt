/*
 * Stand-in for Google Play services' fused location under Robolectric. The app keeps calling
 * LocationServices.getFusedLocationProviderClient; the client it gets answers getCurrentLocation
 * and getLastLocation from android.location.LocationManager, whose fixes a run sets through
 * Robolectric's ShadowLocationManager. No fix gives a null location. Other members are not used
 * by the app and throw.
 */
package com.example.host

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = locationManagerClient(context)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = locationManagerClient(activity)
    }
}

private fun locationManagerClient(context: Context): FusedLocationProviderClient {
    val locationManager = checkNotNull(context.getSystemService(LocationManager::class.java))

    fun currentLocation(token: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        token?.onCanceledRequested { signal.cancel() }
        locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, ContextCompat.getMainExecutor(context)) {
            result.trySetResult(it)
        }
        return result.task
    }

    fun lastLocation(): Task<Location?> = Tasks.forResult(
        locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.elapsedRealtimeNanos }
    )

    return Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader,
        arrayOf(FusedLocationProviderClient::class.java)
    ) { proxy, method, args ->
        when {
            // The priority in args[0] is ignored and every current fix comes from the GPS provider
            // of LocationManager, unlike the Play services client, which picks its sources and
            // accuracy by that priority.
            method.name == "getCurrentLocation" && args?.get(0) is Int -> currentLocation(args[1] as CancellationToken?)
            method.name == "getLastLocation" && args.isNullOrEmpty() -> lastLocation()
            method.name == "toString" -> "FusedLocationProviderClient(LocationManager)"
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "equals" -> proxy === args?.get(0)
            else -> throw UnsupportedOperationException("${method.name} n'est pas servi par ce remplaçant")
        }
    } as FusedLocationProviderClient
}

// Stand-in for Google Play services' fused location API (com.google.android.gms.location), which
// needs the Google Play services app on a device and cannot run here. Only the members the app
// calls. The fused client answers with the device's location as the platform
// android.location.LocationManager reports it (its last known fix and its live updates), which on
// a device comes from GPS/network and under Robolectric from ShadowLocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val maxUpdateDelayMillis: Long
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var maxUpdateDelayMillis = 0L

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun setMaxUpdateDelayMillis(millis: Long): Builder = apply { maxUpdateDelayMillis = millis }

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis)
    }
}

class LocationResult private constructor(val locations: List<Location>) {
    /** The newest location of the batch, or null for an empty batch. */
    val lastLocation: Location?
        get() = locations.lastOrNull()

    companion object {
        fun create(locations: List<Location>) = LocationResult(locations)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val platform =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * The newest last known fix of the enabled providers, or null when none has one. Without the
     * location permission the platform throws SecurityException, as the real client does.
     */
    val lastLocation: Task<Location?>
        get() {
            val newest = platform.getProviders(true)
                .mapNotNull { platform.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            // The task is already complete, whereas the real client finishes it later.
            return Tasks.forResult(newest)
        }

    /** Forwards every fix of the enabled providers to the callback, on the looper (main if null). */
    fun requestLocationUpdates(
        request: LocationRequest,
        callback: LocationCallback,
        looper: Looper?
    ): Task<Void?> {
        removeLocationUpdates(callback)
        val listener = LocationListener { location ->
            callback.onLocationResult(LocationResult.create(listOf(location)))
        }
        listeners[callback] = listener
        for (provider in platform.getProviders(true)) {
            // Priority, intervalMillis and maxUpdateDelayMillis are ignored, and providers enabled
            // later are never added; each provider reports on its own, where the real client
            // merges them.
            platform.requestLocationUpdates(
                provider,
                request.minUpdateIntervalMillis,
                0f,
                listener,
                looper ?: Looper.getMainLooper()
            )
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { platform.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

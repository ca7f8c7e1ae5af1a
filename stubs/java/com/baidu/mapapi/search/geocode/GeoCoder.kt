// Stand-in for Baidu's map SDK geocoding (com.baidu.mapapi.search.geocode), which is not served
// here. Only the members the app calls: GeoCoder.newInstance, setOnGetGeoCodeResultListener,
// reverseGeoCode and destroy, with the option, result and listener types they use.
// Reverse geocoding looks the coordinates up in the small table of places in PlaceTable.kt (the
// nearest entry within MAX_DISTANCE_METRES gives the address, every entry within it a POI) and
// answers through the listener on the main thread, as the SDK does; when no place is near, the
// answer is a result with error RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode

import android.os.Handler
import android.os.Looper
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.SearchResult

interface OnGetGeoCoderResultListener {
    fun onGetGeoCodeResult(result: GeoCodeResult?)

    fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?)
}

class ReverseGeoCodeOption {
    internal var location: LatLng? = null

    fun location(location: LatLng): ReverseGeoCodeOption = apply { this.location = location }
}

/**
 * Never produced here, as forward geocoding (the SDK's geocode call) is absent.
 */
class GeoCodeResult : SearchResult()

class ReverseGeoCodeResult : SearchResult() {
    class AddressComponent {
        @JvmField var province: String? = null
        @JvmField var city: String? = null
        @JvmField var district: String? = null
        @JvmField var street: String? = null
        @JvmField var streetNumber: String? = null
    }

    @JvmField var addressDetail: AddressComponent = AddressComponent()
    @JvmField var poiList: List<PoiInfo>? = null // as the SDK: no list when nothing is found
    @JvmField var location: LatLng? = null
    @JvmField var address: String? = null
    @JvmField var sematicDescription: String? = null
}

class GeoCoder private constructor() {
    private var listener: OnGetGeoCoderResultListener? = null
    private var destroyed = false
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setOnGetGeoCodeResultListener(listener: OnGetGeoCoderResultListener) {
        this.listener = listener
    }

    /**
     * Starts a reverse geocode; the answer comes later through the listener. Returns false when
     * the request cannot be sent (no location in the option, or the GeoCoder was destroyed).
     */
    fun reverseGeoCode(option: ReverseGeoCodeOption): Boolean {
        check(SDKInitializer.initialized) {
            "BDMapSDKException: you have not supplyed the global app context info from SDKInitializer.initialize(Context) function."
        }
        val point = option.location ?: return false
        if (destroyed) return false
        // The answer is computed at once from the local table, while the real SDK asks Baidu's
        // servers.
        val result = lookUp(point)
        mainHandler.post {
            if (!destroyed) listener?.onGetReverseGeoCodeResult(result)
        }
        return true
    }

    fun destroy() {
        destroyed = true
        listener = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun lookUp(point: LatLng): ReverseGeoCodeResult {
        val near = PlaceTable.places
            .map { it to PlaceTable.distanceMetres(point, it.latitude, it.longitude) }
            .filter { it.second <= MAX_DISTANCE_METRES }
            .sortedBy { it.second }
        val result = ReverseGeoCodeResult()
        if (near.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND
            return result
        }
        val (nearest, metres) = near.first()
        result.location = point
        result.addressDetail = ReverseGeoCodeResult.AddressComponent().apply {
            province = nearest.province
            city = nearest.city
            district = nearest.district
            street = nearest.street
            streetNumber = nearest.streetNumber
        }
        result.address = nearest.province.takeIf { it != nearest.city }.orEmpty() +
            nearest.city + nearest.district + nearest.street + nearest.streetNumber
        result.sematicDescription = "${nearest.name}附近${metres.toInt()}米"
        result.poiList = near.map { (place, distance) ->
            PoiInfo().apply {
                name = place.name
                address = place.district + place.street + place.streetNumber
                tag = place.tag
                this.distance = distance.toInt()
            }
        }
        return result
    }

    companion object {
        /** Farther than this from every place of the table, nothing is found. */
        const val MAX_DISTANCE_METRES = 20_000.0

        @JvmStatic
        fun newInstance() = GeoCoder()
    }
}

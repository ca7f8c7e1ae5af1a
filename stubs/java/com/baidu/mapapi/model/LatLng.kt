// Stand-in for Baidu's map SDK coordinate class com.baidu.mapapi.model.LatLng (not served here).
package com.baidu.mapapi.model

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) {
    override fun toString() = "latitude: $latitude, longitude: $longitude"
}

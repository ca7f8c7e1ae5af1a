/*
 * Obtains one device position and turns it into address data. startLocation first asks the fused
 * provider for its cached fix; if that is null or fails, it starts high-accuracy updates with a
 * 30-second timeout. Each fix goes through handleLocationResult, which reports the raw
 * coordinates, schedules a Baidu reverse geocode one second later and stops updates.
 * onGetReverseGeoCodeResult then emits the full LocationData or, on failure, restarts the whole
 * flow up to three times. isLocationRequested blocks overlapping requests, and one main-thread
 * handler carries all delayed work.
 */
package com.welrotro.release.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.common.BaiduMapSDKException
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * onLocationUpdate receives human-readable status text such as progress, errors and retry counts.
 * onLocationDataUpdate first receives bare coordinates and then, if geocoding succeeds, the full
 * address record.
 */
class LocationManager(
    private val context: Context,
    private val onLocationUpdate: (String) -> Unit,
    private val onLocationDataUpdate: (LocationData) -> Unit
) : OnGetGeoCoderResultListener {
    // 百度地图 GeoCoder
    private lateinit var geoCoder: GeoCoder

    // Google FusedLocationClient
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * It is assigned in init, and stopLocation passes this same object to removeLocationUpdates,
     * so it must be the instance that was registered.
     */
    private val locationCallback: LocationCallback


    /**
     * Set by startLocation and cleared by stopLocation or a SecurityException; while it is true,
     * startLocation returns without doing anything.
     */
    private var isLocationRequested = false
    /**
     * Counts failed reverse geocodes across restarts. It is reset on success, after the last retry
     * and by refreshLocation, but not by startLocation.
     */
    private var retryCount = 0
    private val maxRetryCount = 3

    /** Posts the geocode, retry and timeout steps; destroy removes what is still pending. */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This token marks only the timeout runnable, so stopLocation can cancel the timeout without
     * removing a pending geocode or retry.
     */
    private val locationTimeoutToken = Any()

    init {
        initializeBaiduMapSDK()
        initializeLocationServices()
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A null lastLocation only produces a status message; updates keep running until a
                // fix arrives or the timeout fires.
                locationResult.lastLocation?.let { location ->
                    handleLocationResult(location)
                } ?: run {
                    onLocationUpdate("无法获取位置信息，请检查GPS设置")
                }
            }
        }
    }

    /**
     * 初始化百度地图SDK
     */
    private fun initializeBaiduMapSDK() {
        // Only BaiduMapSDKException is caught, and an empty key returned by ConfigUtils is passed
        // on unchanged.
        try {
            // 设置隐私合规信息
            SDKInitializer.setAgreePrivacy(context.applicationContext, true)
            // 设置百度地图API Key
            // 从AndroidManifest.xml中读取API Key
            val apiKey = getApiKeyFromManifest()
            SDKInitializer.setApiKey(apiKey)

            // 初始化SDK
            SDKInitializer.initialize(context.applicationContext)
        } catch (e: BaiduMapSDKException) {
            e.printStackTrace()
        }
    }

    /**
     * 从AndroidManifest.xml中读取API Key
     */
    private fun getApiKeyFromManifest(): String {
        return ConfigUtils.getBaiduMapApiKey(context)
    }

    private fun initializeLocationServices() {
        // 初始化GeoCoder
        geoCoder = GeoCoder.newInstance().apply {
            // Routes geocoder results to the listener overrides at the end of this class.
            setOnGetGeoCodeResultListener(this@LocationManager)
        }
        // 初始化FusedLocationClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * 检查定位权限
     */
    fun checkLocationPermission(): Boolean {
        // Only fine location is checked, so an app granted coarse location alone is treated as
        // lacking permission.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 开始定位
     */
    fun startLocation() {
        try {
            if (!checkLocationPermission()) {
                onLocationUpdate("需要定位权限才能使用此功能")
                return
            }

            if (isLocationRequested) {
                return // 避免重复请求
            }

            // This is set before the asynchronous lastLocation task starts, so a second call made
            // while that task is pending is ignored.
            isLocationRequested = true
            onLocationUpdate("正在定位中，请稍候...")

            // 首先尝试获取最后已知位置
            try {
                val lastLocation = fusedLocationClient.lastLocation
                // The listeners run later. A cached fix skips real-time updates entirely, and the
                // 30-second timeout is posted only on the real-time path.
                lastLocation.addOnSuccessListener { location ->
                    if (location != null) {
                        handleLocationResult(location)
                    } else {
                        // 如果没有缓存位置，开始实时定位
                        startRealTimeLocation()
                    }
                }.addOnFailureListener {
                    // 如果获取缓存位置失败，开始实时定位
                    startRealTimeLocation()
                }
            } catch (e: SecurityException) {
                onLocationUpdate("定位权限被拒绝，请重新授权")
                isLocationRequested = false
            }
        } catch (e: Exception) {
            onLocationUpdate("启动定位失败：${e.message}")
        }
    }

    /**
     * 开始实时定位
     */
    private fun startRealTimeLocation() {
        try {
            // Requests a 5 s target interval, no faster than 2 s, with batching of at most 10 s.
            // The first fix delivered ends updates through handleLocationResult.
            val locationRequest = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                5000L // 间隔5秒
            ).apply {
                setMinUpdateIntervalMillis(2000L) // 最快2秒更新一次
                setMaxUpdateDelayMillis(10000L) // 最大延迟10秒
            }.build()

            // A null looper means callbacks are delivered on the calling thread's looper.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                null
            )

            // 设置超时，30秒后如果仍未获取到位置，停止定位
            HandlerCompat.postDelayed(handler, {
                // A fix or stopLocation removes this timeout, so a later request is not ended by
                // an earlier request's timeout.
                if (isLocationRequested) {
                    onLocationUpdate("定位超时，请检查GPS设置或网络连接")
                    stopLocation()
                }
            }, locationTimeoutToken, 30000L)

        } catch (e: SecurityException) {
            onLocationUpdate("定位权限被拒绝，请重新授权")
            isLocationRequested = false
        }
    }

    /**
     * 处理定位结果
     */
    private fun handleLocationResult(location: Location) {
        val latLng = LatLng(location.latitude, location.longitude)

        onLocationUpdate(
            """
            经纬度：${location.latitude}, ${location.longitude}
            正在解析地址...
            """.trimIndent()
        )

        // 更新基础位置数据
        val locationData = LocationData(
            latitude = location.latitude,
            longitude = location.longitude
        )
        // Coordinates are delivered first with empty address fields, so a consumer sees a position
        // even if geocoding later fails.
        onLocationDataUpdate(locationData)

        // 延迟1秒执行反地理编码
        handler.postDelayed({
            try {
                // 进行反地理编码
                val reverseGeoCodeOption = ReverseGeoCodeOption().location(latLng)
                geoCoder.reverseGeoCode(reverseGeoCodeOption)
            } catch (e: Exception) {
                onLocationUpdate("解析地址时出错：${e.message}")
            }
        }, 1000)

        // 停止定位更新
        // isLocationRequested is cleared there, so a geocode retry can call startLocation and
        // obtain a fresh fix.
        stopLocation()
    }

    /**
     * 刷新定位
     */
    fun refreshLocation() {
        // Starting from zero gives a manual refresh the full three geocode retries. If a request
        // is already active, this reset is the only effect.
        retryCount = 0 // 重置重试计数
        startLocation()
    }

    /**
     * 停止定位
     */
    fun stopLocation() {
        if (::fusedLocationClient.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        // Removes only the timeout, so any pending geocode or retry runnable survives.
        handler.removeCallbacksAndMessages(locationTimeoutToken)
        isLocationRequested = false
    }

    /**
     * 销毁资源
     */
    fun destroy() {
        // Releases the GeoCoder, and drops any geocode, retry or timeout still posted, so none
        // runs after this.
        handler.removeCallbacksAndMessages(null)
        geoCoder.destroy()
        stopLocation()
    }

    override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
        // A null result and any error code both take the retry path.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            retryCount = 0 // 成功时重置重试计数
            val addressDetail = result.addressDetail
            // Only the first 5 POIs are kept; a result without a POI list gives none. Null text
            // fields become "".
            val poiList = result.poiList.orEmpty().take(5).map { poiInfo ->
                POIInfo(
                    name = poiInfo.name ?: "",
                    address = poiInfo.address ?: "",
                    tag = poiInfo.tag ?: "",
                    distance = poiInfo.distance
                )
            }

            // Coordinates come from the geocoder's result and fall back to 0.0. In fullAddress,
            // trim removes spaces only at the ends. For example, province "P", city "C", district
            // "D" and an empty street and number give "P C D", but an empty district alone gives
            // "P C  S N" with a double space.
            val locationData = LocationData(
                latitude = result.location?.latitude ?: 0.0,
                longitude = result.location?.longitude ?: 0.0,
                province = addressDetail.province ?: "",
                city = addressDetail.city ?: "",
                district = addressDetail.district ?: "",
                street = addressDetail.street ?: "",
                streetNumber = addressDetail.streetNumber ?: "",
                fullAddress = "${addressDetail.province} ${addressDetail.city} ${addressDetail.district} ${addressDetail.street} ${addressDetail.streetNumber}".trim(),
                formattedAddress = result.address ?: "",
                semanticDescription = result.sematicDescription ?: "",
                poiList = poiList
            )

            onLocationDataUpdate(locationData)

        } else {
            // 解析失败，尝试重试
            if (retryCount < maxRetryCount) {
                // Each retry re-runs startLocation to get a new fix and a new geocode. With
                // maxRetryCount 3, the fourth consecutive failure reports the error code instead
                // of retrying.
                retryCount++
                onLocationUpdate("解析地址失败，正在重试... ($retryCount/$maxRetryCount)")

                // 延迟2秒后重试定位
                handler.postDelayed({
                    try {
                        startLocation()
                    } catch (e: Exception) {
                        onLocationUpdate("重试失败：${e.message}")
                    }
                }, 2000)
            } else {
                onLocationUpdate(
                    """
                    解析地址失败，错误码：${result?.error}
                    请检查网络连接或稍后重试
                    """.trimIndent()
                )
                // Reset so that a later failure starts a fresh round of three retries.
                retryCount = 0 // 重置重试计数
            }
        }
    }

    /**
     * Required by OnGetGeoCoderResultListener; this class only issues reverse geocodes.
     */
    override fun onGetGeoCodeResult(result: GeoCodeResult?) {

    }

    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }
}

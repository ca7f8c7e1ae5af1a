package com.welrotro.release.common

// 位置数据类
data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val street: String = "",
    val streetNumber: String = "",
    val fullAddress: String = "", // 拼接后的完整地址
    val formattedAddress: String = "",
    val semanticDescription: String = "",
    val poiList: List<POIInfo> = emptyList()
)

package com.welrotro.release.common

// 周边兴趣点信息（反地理编码结果中的POI）
data class POIInfo(
    val name: String,
    val address: String,
    val tag: String,
    val distance: Int // 距定位点的距离（米）
)

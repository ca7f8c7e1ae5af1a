// Part of the stand-in for Baidu's map SDK geocoding (see GeoCoder.kt): the small table of places
// it answers from. A tester can add a row for the place a device or emulator reports.
package com.baidu.mapapi.search.geocode

import com.baidu.mapapi.model.LatLng
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object PlaceTable {
    class Place(
        val name: String,
        val tag: String,
        val latitude: Double,
        val longitude: Double,
        val province: String,
        val city: String,
        val district: String,
        val street: String,
        val streetNumber: String
    )

    /**
     * Only near these eight places is there an answer; elsewhere it is RESULT_NOT_FOUND, unlike
     * the SDK's own map data.
     */
    val places = listOf(
        Place("天安门", "旅游景点", 39.9087, 116.3975, "北京市", "北京市", "东城区", "东长安街", ""),
        Place("北京大学", "教育培训;高等院校", 39.9869, 116.3059, "北京市", "北京市", "海淀区", "颐和园路", "5号"),
        Place("外滩", "旅游景点", 31.2400, 121.4900, "上海市", "上海市", "黄浦区", "中山东一路", ""),
        Place("东方明珠", "旅游景点", 31.2397, 121.4998, "上海市", "上海市", "浦东新区", "世纪大道", "1号"),
        Place("天河城", "购物;购物中心", 23.1325, 113.3237, "广东省", "广州市", "天河区", "天河路", "208号"),
        Place("深圳湾公园", "旅游景点;公园", 22.5170, 113.9440, "广东省", "深圳市", "南山区", "滨海大道", ""),
        Place("断桥", "旅游景点", 30.2590, 120.1510, "浙江省", "杭州市", "西湖区", "北山街", ""),
        Place("武侯祠", "旅游景点", 30.6460, 104.0480, "四川省", "成都市", "武侯区", "武侯祠大街", "231号")
    )

    /** Great-circle distance in metres (haversine, mean earth radius). */
    fun distanceMetres(from: LatLng, latitude: Double, longitude: Double): Double {
        val dLat = Math.toRadians(latitude - from.latitude)
        val dLng = Math.toRadians(longitude - from.longitude)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(from.latitude)) * cos(Math.toRadians(latitude)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }
}

/*
 * Turns remote device and firmware data into the app's Device and Firmware models, wrapping each
 * outcome in a Result. searchDevices downloads the full device list and filters it locally by
 * name. getFirmwares fetches a device's firmware list, then requests detail for each build and
 * falls back to the list entry when that detail response is unsuccessful. Both toFirmware
 * overloads apply the same size, file-name and date formatting through formatDate. Any thrown
 * exception becomes a failure instead of escaping the suspend call.
 */
package com.welrotro.release.Function.IPSW.repository

import com.welrotro.release.Function.IPSW.api.ApiService
import com.welrotro.release.Function.IPSW.api.RetrofitClient
import com.welrotro.release.Function.IPSW.model.Device
import com.welrotro.release.Function.IPSW.model.DeviceResponse
import com.welrotro.release.Function.IPSW.model.Firmware
import com.welrotro.release.Function.IPSW.model.FirmwareDetailResponse
import com.welrotro.release.Function.IPSW.model.FirmwareInfo
import com.welrotro.release.Function.IPSW.model.FirmwareListResponse

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 固件仓库类，负责从API获取数据并转换为应用使用的模型
 */
class FirmwareRepository {
    /**
     * Shared client taken from RetrofitClient; the repository holds no other state.
     */
    private val apiService = RetrofitClient.apiService

    /**
     * 搜索设备
     * @param keyword 搜索关键词
     * @return 设备列表
     */
    suspend fun searchDevices(keyword: String): Result<List<Device>> {
        return try {
            // The endpoint takes no keyword, so every device is fetched and matched here.
            val response = apiService.getDevices()
            if (response.isSuccessful) {
                // A successful response with no body yields an empty success, not a failure.
                val devices = response.body() ?: emptyList()
                // Whitespace is stripped and case folded on both sides, so "iPhone 15" becomes
                // "iphone15" and matches "iphone15pro"; a blank keyword becomes empty and matches
                // every device.
                val filteredDevices = devices.filter {
                    it.name.replace(Regex("\\s+"), "").lowercase().contains(
                        keyword.replace(Regex("\\s+"), "").lowercase()
                    )
                }.map { deviceResponse ->
                    toDevice(deviceResponse)
                }
                Result.success(filteredDevices)
            } else {
                // A non-successful status becomes a failure carrying the HTTP code.
                Result.failure(Exception("API调用失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取设备的固件列表
     * @param deviceIdentifier 设备标识符
     * @return 固件列表
     */
    suspend fun getFirmwares(deviceIdentifier: String): Result<List<Firmware>> {
        return try {
            val response = apiService.getFirmwares(deviceIdentifier)
            if (response.isSuccessful) {
                val firmwareListResponse = response.body()
                // Detail requests run one after another, one per build. An unsuccessful detail
                // keeps the list entry, but an exception from any detail call sends the whole list
                // to the catch below.
                val firmwares = firmwareListResponse?.firmwares?.map { firmwareInfo ->
                    // 对于每个固件，尝试从详情API获取更详细的信息
                    val detailResponse = apiService.getFirmwareDetail(deviceIdentifier, firmwareInfo.buildid)
                    // 使用详情API的数据构建Firmware对象
                    if (detailResponse.isSuccessful && detailResponse.body() != null) {
                        toFirmware(detailResponse.body()!!)
                    } else {
                        // 如果详情API调用失败，使用基本信息构建
                        toFirmware(firmwareInfo)
                    }
                } ?: emptyList()
                Result.success(firmwares)
            } else {
                Result.failure(Exception("获取固件列表失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 将 API 的设备响应转换为应用使用的设备模型
     */
    private fun toDevice(deviceResponse: DeviceResponse): Device {
        return Device(
            name = deviceResponse.name,
            identifier = deviceResponse.identifier
        )
    }

    /**
     * 将 API 的固件信息转换为应用使用的固件模型
     */
    private fun toFirmware(firmwareInfo: FirmwareInfo): Firmware {
        // 将字节数转换为GB
        val sizeInGB = firmwareInfo.filesize?.let {
            "%.2f GB".format(it / (1024.0 * 1024.0 * 1024.0))
        } ?: "N/A"

        // 从URL中提取文件名
        val fileName = firmwareInfo.url?.substringAfterLast("/") ?: "N/A"

        // Size uses binary gigabytes, so 6442450944 bytes / 1024³ gives "6.00 GB", formatted in
        // the default locale. A null identifier or url becomes an empty string, while size, file
        // name and dates fall back to "N/A".
        return Firmware(
            version = firmwareInfo.version,
            buildId = firmwareInfo.buildid,
            signed = firmwareInfo.signed,
            releaseDate = formatDate(firmwareInfo.releasedate),
            uploadDate = formatDate(firmwareInfo.uploaddate),
            fileName = fileName,
            fileSizeGB = sizeInGB,
            md5 = firmwareInfo.md5sum,
            sha1 = firmwareInfo.sha1sum,
            identifier = firmwareInfo.identifier ?: "",
            downloadUrl = firmwareInfo.url ?: ""
        )
    }

    /**
     * 将API返回的详细固件信息转换为应用使用的模型
     */
    private fun toFirmware(firmwareDetail: FirmwareDetailResponse): Firmware {
        // 将字节数转换为GB
        val sizeInGB = firmwareDetail.filesize?.let {
            "%.2f GB".format(it / (1024.0 * 1024.0 * 1024.0))
        } ?: "N/A"

        // 从URL中提取文件名
        val fileName = firmwareDetail.url?.substringAfterLast("/") ?: "N/A"

        // Mirrors the FirmwareInfo overload field for field, so the display formats match
        // whichever source getFirmwares used.
        return Firmware(
            version = firmwareDetail.version,
            buildId = firmwareDetail.buildid,
            signed = firmwareDetail.signed,
            releaseDate = formatDate(firmwareDetail.releasedate),
            uploadDate = formatDate(firmwareDetail.uploaddate),
            fileName = fileName,
            fileSizeGB = sizeInGB,
            md5 = firmwareDetail.md5sum,
            sha1 = firmwareDetail.sha1sum,
            identifier = firmwareDetail.identifier ?: "",
            downloadUrl = firmwareDetail.url ?: ""
        )
    }

    /**
     * 格式化日期
     */
    private fun formatDate(dateStr: String?): String {
        // Null or empty dates skip parsing and show "N/A".
        if (dateStr.isNullOrEmpty()) return "N/A"
        return try {
            // The input pattern has no zone, so the text is read in the default time zone. The
            // output is formatted in the same zone, so the calendar day is kept. parse ignores any
            // characters after the seconds.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            // Text that does not match the pattern throws ParseException, which the catch turns
            // into "N/A".
            val date = inputFormat.parse(dateStr) ?: Date()
            outputFormat.format(date)
        } catch (e: Exception) {
            "N/A"
        }
    }
}

package com.welrotro.release.Function.IPSW.model

// API 返回的固件列表响应
data class FirmwareListResponse(
    val firmwares: List<FirmwareInfo>
)

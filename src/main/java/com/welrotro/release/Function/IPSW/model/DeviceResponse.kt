/*
 * Gson fills one instance per element of the v4/devices array.
 */
package com.welrotro.release.Function.IPSW.model

data class DeviceResponse(
    val name: String,
    val identifier: String
)

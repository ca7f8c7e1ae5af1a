/*
 * Plain name and identifier pair with the same fields as DeviceResponse.
 */
package com.welrotro.release.Function.IPSW.model

data class Device(
    val name: String,
    val identifier: String
)

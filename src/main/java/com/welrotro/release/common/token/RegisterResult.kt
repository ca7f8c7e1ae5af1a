package com.welrotro.release.common.token

/**
 * 注册结果。
 *
 * @param state 注册状态
 * @param message 提示或错误信息
 */
data class RegisterResult(
    val state: RegisterState,
    val message: String? = null
)

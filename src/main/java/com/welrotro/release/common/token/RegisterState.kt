package com.welrotro.release.common.token

/**
 * 注册状态。
 *
 * - IDLE：等待操作
 * - LOADING：注册中
 * - SUCCESS：注册成功
 * - ERROR：注册失败
 * - CODE_SENT：验证码已发送
 * - SENDING_CODE：发送验证码中
 */
enum class RegisterState {
    IDLE,
    LOADING,
    SUCCESS,
    ERROR,
    /**
     * CODE_SENT and SENDING_CODE track the verification-code request, separate from LOADING for
     * the registration itself.
     */
    CODE_SENT,
    SENDING_CODE
}

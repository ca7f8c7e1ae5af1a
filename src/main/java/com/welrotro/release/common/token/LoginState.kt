package com.welrotro.release.common.token

/**
 * 登录状态枚举
 */
enum class LoginState {
    /**
     * Declaration order fixes each state's ordinal, so reordering changes ordinals.
     */
    IDLE,       // 空闲状态
    LOADING,    // 加载中
    SUCCESS,    // 成功
    ERROR,      // 错误
    SENDING_CODE,// 验证码发送中
    CODE_SENT   // 验证码已发送
}

/*
 * A flow collector for TokenManager status values that only logs each one to the console. No
 * status stops anything, and the expired and failed-refresh messages say that API calls continue
 * anyway.
 */
package com.welrotro.release.ui.home

import com.welrotro.release.common.token.TokenManager
import kotlinx.coroutines.flow.FlowCollector

object TokenStatusCollector : FlowCollector<TokenManager.TokenStatus> {
    override suspend fun emit(value: TokenManager.TokenStatus) {
        when (value) {
            TokenManager.TokenStatus.EXPIRED -> {
                println("TokenManager: Token已过期，但继续尝试API调用")
            }

            TokenManager.TokenStatus.REFRESH_FAILED -> {
                println("TokenManager: Token刷新失败，但继续尝试API调用")
            }

            TokenManager.TokenStatus.REFRESHING -> {
                println("TokenManager: Token正在刷新...")
            }

            else -> {
                // Every status not matched above is logged as normal.
                println("TokenManager: Token状态正常")
            }
        }
    }
}

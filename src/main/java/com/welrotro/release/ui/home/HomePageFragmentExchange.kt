/*
 * Buys a tool through the view model and reports the outcome through resultCallback. On success it
 * refreshes the tool lists on the main thread, pushes the new points balance into the sheet held
 * in the Ref, and copies it into the stored user info.
 */
package com.welrotro.release.ui.home

import android.util.Log
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.tools.Tool
import com.welrotro.release.common.tools.ToolExchangeBottomSheet
import kotlin.jvm.internal.Ref

/**
 * 兑换工具
 */
internal suspend fun HomePageFragment.exchangeTool(
    toolToPurchase: Tool, 
    resultCallback: (Boolean, String) -> Unit,
    exchangeDialog: Ref.ObjectRef<ToolExchangeBottomSheet?>
) {
    // The outer catch turns any exception into a failure message that starts with a fixed prefix
    // and ends with the exception text.
    try {
        // 调用ViewModel执行兑换逻辑
        val result = toolsViewModel.executePurchaseTool(toolToPurchase.id)

        if (result.isSuccess) {
            val response = result.getOrNull()
            // A null response, or success not true, counts as failure and uses the server message
            // if there is one.
            if (response?.success == true) {
                // 兑换成功
                resultCallback(true, "兑换成功！")
                
                // 使用runOnUiThread确保在主线程执行UI相关操作
                activity?.runOnUiThread {
                    // 刷新已购买的工具
                    toolsViewModel.refreshPurchasedTools()
                    
                    // 刷新工具列表
                    toolsViewModel.refreshTools()
                }
                
                // 更新兑换弹窗上的用户拼命果余额
                val remainingPoints = response.remainingPoints ?: return
                // Reached only when remainingPoints is present; if it is null the function returns
                // after the refresh and leaves the sheet and stored user info unchanged.
                Log.d("HomePageFragment", "兑换成功，剩余拼命果: $remainingPoints")
                
                // 使用runOnUiThread确保在主线程更新UI
                activity?.runOnUiThread {
                    // The Ref is read when this task runs, so a null element at that moment skips
                    // the update.
                    exchangeDialog.element?.updateUserPoints(remainingPoints)
                }
                
                // 同时更新AuthManager中的用户信息
                try {
                    // requireContext throws if the fragment is detached; this inner catch keeps
                    // that from reaching the outer catch, since the callback already reported
                    // success.
                    val authManager = AuthManager.getInstance(requireContext())
                    val userInfo = authManager.getUserInfo()
                    if (userInfo != null) {
                        // 更新用户信息中的拼命果余额
                        val updatedUserInfo = userInfo.copy(points = remainingPoints)
                        authManager.updateUserInfo(updatedUserInfo)
                        Log.d("HomePageFragment", "已更新AuthManager中的用户余额: $remainingPoints")
                    }
                } catch (e: Exception) {
                    Log.e("HomePageFragment", "更新AuthManager用户信息失败: ${e.message}", e)
                }
            } else {
                // 兑换失败
                val errorMessage = response?.message ?: "兑换失败"
                resultCallback(false, errorMessage)
            }
        } else {
            // 调用失败
            val errorMessage = result.exceptionOrNull()?.message ?: "兑换失败"
            resultCallback(false, errorMessage)
        }
    } catch (e: Exception) {
        // 捕获异常
        resultCallback(false, "兑换异常: ${e.message}")
    }
}

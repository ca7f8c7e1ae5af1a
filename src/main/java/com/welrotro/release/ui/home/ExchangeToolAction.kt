/*
 * Runs a tool exchange through the fragment's tools view model and reports the outcome to the
 * callback as a success flag and a message. On success it asks the view model to reload purchased
 * and listed tools on the UI thread. If the response also carries remaining points, it pushes them
 * to the dialog held in the shared reference and into the stored user info. Every failure path
 * ends in a false callback with a message.
 */
package com.welrotro.release.ui.home

import android.util.Log
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.UserInfo
import com.welrotro.release.common.tools.Tool
import com.welrotro.release.common.tools.ToolExchangeBottomSheet
import kotlin.jvm.internal.Ref

class ExchangeToolAction(
    private val fragment: HomePageFragment,
    private val tool: Tool,
    private val resultCallback: (Boolean, String) -> Unit,
    private val exchangeDialog: Ref.ObjectRef<ToolExchangeBottomSheet?>
) {
    suspend operator fun invoke() {
        try {
            val result = fragment.toolsViewModel.executePurchaseTool(tool.id)

            if (result.isSuccess) {
                val purchaseResponse = result.getOrNull()
                // A successful Result can still hold a refused exchange, so a null response or a
                // success flag other than true goes to the else branch.
                if (purchaseResponse?.success == true) {
                    resultCallback(true, "兑换成功！")

                    // 刷新已购工具和工具列表
                    fragment.activity?.runOnUiThread {
                        fragment.toolsViewModel.refreshPurchasedTools()
                        fragment.toolsViewModel.refreshTools()
                    }

                    // 更新界面上显示的积分余额
                    purchaseResponse?.remainingPoints?.let { remainingPoints ->
                        Log.d("HomePageFragment", "兑换成功，剩余拼命果: $remainingPoints")

                        // 更新工具兑换对话框中的积分余额
                        fragment.activity?.runOnUiThread {
                            // The reference is read when this block runs, so a dialog assigned
                            // after construction is still updated, and a null element is skipped.
                            exchangeDialog.element?.updateUserPoints(remainingPoints)
                        }

                        // 同时更新AuthManager中的用户信息
                        try {
                            // A failure here is only logged, because the success callback has
                            // already been sent.
                            val authManager = AuthManager.getInstance(fragment.requireContext())
                            val currentUserInfo = authManager.getUserInfo()
                            if (currentUserInfo != null) {
                                val updatedUserInfo = currentUserInfo.copy(
                                    points = remainingPoints
                                )
                                authManager.updateUserInfo(updatedUserInfo)
                                Log.d("HomePageFragment", "已更新AuthManager中的用户余额: $remainingPoints")
                            }
                        } catch (e: Exception) {
                            Log.e("HomePageFragment", "更新AuthManager用户信息失败: ${e.message}", e)
                        }
                    }
                } else {
                    val errorMsg = purchaseResponse?.message ?: "兑换失败"
                    resultCallback(false, errorMsg)
                }
            } else {
                val errorMsg = result.exceptionOrNull()?.message ?: "兑换失败"
                resultCallback(false, errorMsg)
            }
        } catch (e: Exception) {
            // Exceptions thrown anywhere above, including by the view model call, are reported
            // with this prefix instead of propagating.
            resultCallback(false, "兑换异常: ${e.message}")
        }
    }
}

/*
 * Shows a failed refresh's exception message in a toast and stops the pull-to-refresh spinner.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal fun AccountCenterActivity.refreshUserDataError(activity: AccountCenterActivity, e: Exception) {
    Toast.makeText(activity, "刷新数据失败: ${e.message}", Toast.LENGTH_SHORT).show()
    activity.swipeRefreshLayout.isRefreshing = false
}

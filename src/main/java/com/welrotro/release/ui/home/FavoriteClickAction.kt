/*
 * Handles a favorite tap. A logged-out user gets a toast and nothing changes. Otherwise it toasts
 * the intended action and asks the view model to flip the tool's favorite state.
 */
package com.welrotro.release.ui.home

import android.widget.Toast
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.tools.Tool

class FavoriteClickAction(
    private val authManager: AuthManager,
    private val fragment: HomePageFragment,
    private val tool: Tool
) {
    suspend operator fun invoke() {
        // 检查登录状态
        if (!authManager.isLoggedIn()) {
            Toast.makeText(
                fragment.requireContext(),
                "请先登录后再收藏工具",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // A missing set counts as empty, so the tool is then treated as not yet favorited.
        val favorites = fragment.toolsViewModel.getFavoriteIds().value ?: emptySet()
        val isFavorite = tool.id in favorites
        val message = if (isFavorite) "取消收藏" else "添加收藏"
        Toast.makeText(fragment.requireContext(), message + tool.name, Toast.LENGTH_SHORT).show()
        // 调用ViewModel的收藏方法
        fragment.toolsViewModel.toggleFavorite(tool.id)
    }
}

/*
 * Binds a list of Tool items to horizontal rows in a RecyclerView while tracking favorite ids,
 * purchased ids and a subscription flag. Each update method stores the new state first and then
 * tells RecyclerView which rows to redraw: changed positions for favorites and purchases, and a
 * full refresh for a new list, a subscription flip or clear. At bind time the row state comes from
 * the injected checker lambdas. The stored sets and flag are used only if a checker throws. Click
 * callbacks are wrapped so the view holder plays its click effect before the id or tool is
 * forwarded.
 */
package com.welrotro.release.common.tools

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welrotro.release.R

/**
 * The default checkers return false without throwing, so unless real checkers are passed in, rows
 * show not favorited, not purchased and not subscribed, whatever the stored sets hold.
 */
class ToolsAdapter(
    tools: List<Tool> = emptyList(),
    favoriteIds: Set<Int> = emptySet(),
    private var purchasedToolIds: Set<Int> = emptySet(),
    var hasActiveSubscription: Boolean = false,
    private val onFavoriteClick: (toolId: Int) -> Unit = {},
    private val onToolClick: (toolId: Int) -> Unit = {},
    private val onToolOpenClick: (tool: Tool) -> Unit = {},
    private val isFavoriteChecker: (toolId: Int) -> Boolean = { false },
    private val isPurchasedChecker: (toolId: Int) -> Boolean = { false },
    private val checkSubscriptionStatus: () -> Boolean = { false }
) : RecyclerView.Adapter<ToolsViewHolder>() {

    // The list can be read from outside but is replaced only through updateTools or clear.
    var tools: List<Tool> = tools
        private set

    // Serves as the baseline that updateFavorites diffs against and as the fallback when
    // isFavoriteChecker throws.
    var favoriteIds: Set<Int> = favoriteIds
        private set

    companion object {
        private const val TAG = "ToolsAdapter"
    }

    fun updateTools(newTools: List<Tool>) {
        tools = newTools
        notifyDataSetChanged() // 全量更新，确保列表变化时能刷新
    }

    fun updateFavorites(newFavoriteIds: Set<Int>) {
        val oldFavoriteIds = favoriteIds
        favoriteIds = newFavoriteIds

        Log.d(TAG, "ToolsAdapter.updateFavorites: 旧状态=${oldFavoriteIds}, 新状态=${newFavoriteIds}")

        // 找出状态发生变化的工具位置
        val changedPositions = mutableListOf<Int>()
        // Only rows whose membership flips are collected. With old {1,2}, new {2,3} and tool ids
        // [1,2,3], positions 0 and 2 are rebound.
        tools.forEachIndexed { index, tool ->
            val wasFavorite = oldFavoriteIds.contains(tool.id)
            val isFavorite = newFavoriteIds.contains(tool.id)
            if (wasFavorite != isFavorite) {
                changedPositions.add(index)
                Log.d(TAG, "工具 ${tool.name} (ID: ${tool.id}) 收藏状态变化: $wasFavorite -> $isFavorite")
            }
        }

        if (changedPositions.isNotEmpty()) {
            Log.d(TAG, "更新 ${changedPositions.size} 个item的位置: $changedPositions")
            changedPositions.forEach { position ->
                notifyItemChanged(position)
            }
        } else {
            // 没有状态变化时，通知所有数据更新
            Log.d(TAG, "没有收藏状态变化，通知所有数据更新")
            // Reached when no listed tool changed, for example an identical set or changed ids
            // that are not in the list, so every row rebinds.
            notifyDataSetChanged()
        }
    }

    fun updatePurchasedTools(newPurchasedToolIds: Set<Int>) {
        val oldPurchasedToolIds = purchasedToolIds
        purchasedToolIds = newPurchasedToolIds

        Log.d(TAG, "ToolsAdapter.updatePurchasedTools: 旧状态=${oldPurchasedToolIds}, 新状态=${newPurchasedToolIds}")

        // 找出购买状态发生变化的工具位置
        val changedPositions = mutableListOf<Int>()
        // Same diff as updateFavorites, applied to purchase membership.
        tools.forEachIndexed { index, tool ->
            val wasPurchased = oldPurchasedToolIds.contains(tool.id)
            val isPurchased = newPurchasedToolIds.contains(tool.id)
            if (wasPurchased != isPurchased) {
                changedPositions.add(index)
                Log.d(TAG, "工具 ${tool.name} (ID: ${tool.id}) 购买状态变化: $wasPurchased -> $isPurchased")
            }
        }

        if (changedPositions.isNotEmpty()) {
            Log.d(TAG, "更新 ${changedPositions.size} 个item的位置: $changedPositions")
            changedPositions.forEach { position ->
                notifyItemChanged(position)
            }
        } else {
            // 没有状态变化时，通知所有数据更新
            Log.d(TAG, "没有购买状态变化，通知所有数据更新")
            notifyDataSetChanged()
        }
    }

    fun updateSubscriptionStatus(newHasActiveSubscription: Boolean) {
        val oldHasActiveSubscription = hasActiveSubscription
        hasActiveSubscription = newHasActiveSubscription

        Log.d(TAG, "ToolsAdapter.updateSubscriptionStatus: 旧状态=${oldHasActiveSubscription}, 新状态=${newHasActiveSubscription}")

        // Only an actual flip redraws the rows; passing the current value only logs.
        if (oldHasActiveSubscription != newHasActiveSubscription) {
            // 订阅状态发生变化，更新所有工具的显示
            Log.d(TAG, "订阅状态变化，更新所有工具显示")
            notifyDataSetChanged()
        } else {
            Log.d(TAG, "订阅状态无变化，不更新UI")
        }
    }

    fun updateToolFavorite(toolId: Int, isFavorited: Boolean) {
        // Builds a new set instead of changing the old one, so the diff sees a difference. With
        // favorites {4} and toolId 7 favorited, the result is {4,7} and only tool 7's row rebinds.
        updateFavorites(if (isFavorited) favoriteIds + toolId else favoriteIds - toolId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tool_horizontal, parent, false)
        return ToolsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ToolsViewHolder, position: Int) {
        // Position must be a valid index; unlike getToolAt, there is no bounds check here.
        val tool = tools[position]

        // 动态获取当前状态
        val isFavorite = try {
            isFavoriteChecker(tool.id)
        } catch (e: Exception) {
            favoriteIds.contains(tool.id)
        }

        val isPurchased = try {
            isPurchasedChecker(tool.id)
        } catch (e: Exception) {
            purchasedToolIds.contains(tool.id)
        }

        val hasActiveSubscription = try {
            val subscriptionStatus = checkSubscriptionStatus()
            Log.d(TAG, "动态检查订阅状态结果: $subscriptionStatus")
            subscriptionStatus
        } catch (e: Exception) {
            Log.d(TAG, "动态检查失败，使用本地状态: ${this@ToolsAdapter.hasActiveSubscription}")
            // The qualified reference is needed because the local val of the same name shadows the
            // property.
            this@ToolsAdapter.hasActiveSubscription
        }

        holder.bind(
            tool = tool,
            isFavorited = isFavorite,
            isPurchased = isPurchased,
            hasActiveSubscription = hasActiveSubscription,
            onFavoriteClick = { toolId ->
                holder.setFavoriteClickEffect()
                onFavoriteClick(toolId)
            },
            onMoreClick = { toolId ->
                holder.setMoreClickEffect()
                onToolClick(toolId)
            },
            onItemClick = { clickedTool ->
                onToolOpenClick(clickedTool)
            }
        )
    }

    override fun getItemCount(): Int = tools.size

    fun getToolAt(position: Int): Tool? {
        // Returns null for an out-of-range position, such as -1 or tools.size, instead of
        // throwing.
        return if (position >= 0 && position < tools.size) tools[position] else null
    }

    // Resets only the list and favorites; purchasedToolIds and hasActiveSubscription keep their
    // values.
    fun clear() {
        tools = emptyList()
        favoriteIds = emptySet()
        notifyDataSetChanged()
    }

    fun setOnFavoriteClickListener(listener: (toolId: Int) -> Unit) {
        // 回调在构造函数中设置，此方法不执行任何操作
    }

    fun setOnMoreClickListener(listener: (toolId: Int) -> Unit) {
        // 回调在构造函数中设置，此方法不执行任何操作
    }
}

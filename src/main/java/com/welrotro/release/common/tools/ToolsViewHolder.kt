/*
 * Fills one row of a tool list from a Tool and the caller's purchase, subscription and favorite
 * flags, and forwards taps on the row, its favorite icon and its more icon to lambdas the caller
 * passes in. bind resets the label, favorite visibility, image and listeners on each call, so a
 * recycled holder keeps none of these from the tool it showed before. It hands the image to
 * loadToolImage and the favorite icon to updateFavoriteState. updateFavoriteState and the two
 * click-effect methods are public, so a caller can refresh the icon or play a short scale
 * animation without binding again.
 */
package com.welrotro.release.common.tools

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.welrotro.release.R

/**
 * 工具列表项视图持有者
 */
class ToolsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    
    /**
     * Each view is looked up once when the holder is built; if the item layout lacks one of these
     * ids, construction fails because the properties are non-null.
     */
    val toolImage: ImageView = itemView.findViewById(R.id.toolImage)
    val toolName: TextView = itemView.findViewById(R.id.toolName)
    val toolPrice: TextView = itemView.findViewById(R.id.toolPrice)
    val toolCategory: TextView = itemView.findViewById(R.id.toolCategory)
    val ivFavorites: ImageView = itemView.findViewById(R.id.iv_favorites)
    val ivMore: ImageView = itemView.findViewById(R.id.iv_more)
    
    /**
     * Purchase outranks subscription: with isPurchased and hasActiveSubscription both true the row
     * reads 已兑换 and the favorite icon is hidden. Listeners are replaced on every call and capture
     * this tool, so taps report the tool currently shown.
     */
    fun bind(
        tool: Tool,
        isFavorited: Boolean,
        isPurchased: Boolean = false,
        hasActiveSubscription: Boolean = false,
        onFavoriteClick: (Int) -> Unit,
        onMoreClick: (Int) -> Unit,
        onItemClick: (Tool) -> Unit
    ) {
        // 设置工具名称
        toolName.text = tool.name
        
        // 调试信息
        Log.d("ToolsViewHolder", "绑定工具: ${tool.name}, isPurchased=$isPurchased, hasActiveSubscription=$hasActiveSubscription")
        
        // 设置价格显示
        if (isPurchased) {
            toolPrice.text = "已兑换"
            // 已兑换的工具隐藏收藏按钮
            ivFavorites.visibility = android.view.View.GONE
            Log.d("ToolsViewHolder", "已购买工具，隐藏收藏按钮")
        } else if (hasActiveSubscription) {
            toolPrice.text = "Pro计划"
            // Pro计划显示收藏按钮
            ivFavorites.visibility = android.view.View.VISIBLE
            Log.d("ToolsViewHolder", "Pro计划工具，显示收藏按钮")
        } else {
            // Only the exact price 免费 is shown bare; any other value gets the suffix, so a price
            // of 30 becomes 30拼命果.
            toolPrice.text = if (tool.price == "免费") "免费" else "${tool.price}拼命果"
            // 普通状态显示收藏按钮
            ivFavorites.visibility = android.view.View.VISIBLE
            Log.d("ToolsViewHolder", "普通工具，显示收藏按钮")
        }
        
        // 设置分类
        toolCategory.text = "[${tool.category}]"
        
        // 加载工具图标（使用Glide）
        loadToolImage(tool.imageUrl)
        
        // 设置收藏状态
        updateFavoriteState(isFavorited)
        
        // 设置点击事件
        ivFavorites.setOnClickListener {
            // Favorite and more taps pass only the id, while a row tap passes the whole Tool.
            onFavoriteClick(tool.id)
        }
        
        ivMore.setOnClickListener {
            onMoreClick(tool.id)
        }
        
        itemView.setOnClickListener {
            onItemClick(tool)
        }
    }
    
    private fun loadToolImage(imageUrl: String?) {
        // Null and empty URLs both take the default-icon branch.
        if (!imageUrl.isNullOrEmpty()) {
            try {
                // 使用Glide加载网络图片
                Glide.with(itemView.context)
                    .load(imageUrl)
                    .skipMemoryCache(false) // 启用内存缓存
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE) // 启用磁盘缓存，缓存解码后的图片
                    .into(toolImage)
            } catch (e: Exception) {
                // 如果图片加载失败，使用默认图标
                toolImage.setImageResource(R.drawable.ic_icon)
            }
        } else {
            // 如果没有图片URL，使用默认图标
            // A load still pending from the tool this holder showed before is cancelled first, so
            // it cannot replace the default icon later.
            Glide.with(itemView.context).clear(toolImage)
            toolImage.setImageResource(R.drawable.ic_icon)
        }
    }
    
    /**
     * Each branch sets both icon and alpha, so a recycled view never keeps the other state; an
     * unfavorited icon shows at 0.6 alpha.
     */
    fun updateFavoriteState(isFavorited: Boolean) {
        Log.d("ToolsViewHolder", "updateFavoriteState: $isFavorited")
        if (isFavorited) {
            // 已收藏：使用已收藏图标，完全不透明
            ivFavorites.setImageResource(R.drawable.ic_tools_favorites_success)
            ivFavorites.alpha = 1.0f
            Log.d("ToolsViewHolder", "设置图标为: ic_tools_favorites_success")
        } else {
            // 未收藏：使用未收藏图标，半透明显示
            ivFavorites.setImageResource(R.drawable.ic_tools_favorites)
            ivFavorites.alpha = 0.6f // 60%不透明度
            Log.d("ToolsViewHolder", "设置图标为: ic_tools_favorites")
        }
    }
    
    /**
     * 设置收藏按钮点击效果
     */
    fun setFavoriteClickEffect() {
        // 添加微交互动画效果
        ivFavorites.animate()
            .scaleX(0.8f)
            .scaleY(0.8f)
            .setDuration(100)
            .withEndAction {
                // The shrink to 0.8 runs 100 ms and this restore another 100 ms, so the pulse
                // takes 200 ms; it only animates and calls no callback.
                ivFavorites.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(100)
                    .start()
            }
            .start()
    }
    
    /**
     * 设置更多按钮点击效果
     */
    fun setMoreClickEffect() {
        // 添加微交互动画效果
        ivMore.animate()
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setDuration(100)
            .withEndAction {
                // Same two-step pulse as the favorite icon, but shrinking only to 0.9.
                ivMore.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(100)
                    .start()
            }
            .start()
    }
}

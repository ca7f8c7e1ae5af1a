/*
 * Shows one tool's details in a bottom sheet and drives its favorite and start buttons.
 * newInstance stores the tool and four flags in the arguments, but keeps the view model and both
 * callbacks only as fields on this instance. onViewCreated reads the arguments, binds the views,
 * fills them in, and then starts watching the favorite IDs. The flags isPurchased and isFavorited
 * decide how the shared favorite row looks. The start button either launches an Activity named by
 * the tool or opens an exchange sheet.
 */
package com.welrotro.release.common.tools

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.welrotro.release.R
import com.welrotro.release.common.token.AuthManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.launch

/**
 * 工具详情底部抽屉BottomSheet
 */
class ToolDetailBottomSheet : BottomSheetDialogFragment() {

    /**
     * Bundle keys used by newInstance to write the arguments and by onViewCreated to read them
     * back.
     */
    companion object {
        private const val ARG_TOOL = "tool"
        private const val ARG_IS_FAVORITED = "is_favorited"
        private const val ARG_IS_PURCHASED = "is_purchased"
        private const val ARG_USER_POINTS = "user_points"
        private const val ARG_HAS_ACTIVE_SUBSCRIPTION = "has_active_subscription"

        fun newInstance(
            tool: Tool,
            isFavorited: Boolean = false,
            isPurchased: Boolean = false,
            userPoints: Int = 0,
            hasActiveSubscription: Boolean = false,
            toolsViewModel: ToolsViewModel? = null,
            onFavoriteToggle: (Tool) -> Unit = {},
            onPurchase: (Tool) -> Unit = {}
        ): ToolDetailBottomSheet {
            val fragment = ToolDetailBottomSheet()
            val args = Bundle()
            args.putSerializable(ARG_TOOL, tool)
            args.putBoolean(ARG_IS_FAVORITED, isFavorited)
            args.putBoolean(ARG_IS_PURCHASED, isPurchased)
            args.putInt(ARG_USER_POINTS, userPoints)
            args.putBoolean(ARG_HAS_ACTIVE_SUBSCRIPTION, hasActiveSubscription)
            fragment.arguments = args
            // These three values are not in the Bundle, so a sheet that the system rebuilds from
            // its arguments gets the defaults: a null view model and callbacks that do nothing.
            fragment.toolsViewModel = toolsViewModel
            fragment.onFavoriteClickCallback = onFavoriteToggle
            fragment.onPurchaseClickCallback = onPurchase
            return fragment
        }
    }

    /**
     * Filled from the arguments in onViewCreated; isFavorited also changes later through the
     * favorite click and the favorite-ID observer.
     */
    private var tool: Tool? = null
    private var isFavorited = false
    private var isPurchased = false
    private var userPoints = 0
    private var hasActiveSubscription = false
    private var toolsViewModel: ToolsViewModel? = null

    /**
     * The default empty lambdas make the calls safe to run when the caller passes no handler.
     */
    private var onFavoriteClickCallback: (Tool) -> Unit = {}
    private var onPurchaseClickCallback: (Tool) -> Unit = {}

    // UI组件
    private lateinit var toolImage: ImageView
    /**
     * initViews sets every lateinit view here, and it must run before loadToolData or
     * updatePurchaseState touch them.
     */
    private lateinit var toolName: TextView
    private lateinit var toolCategory: TextView
    private lateinit var tvProvider: TextView
    private lateinit var llFavorites: LinearLayout
    private lateinit var llGoPlay: LinearLayout

    private lateinit var screenshotsContainer: LinearLayout
    
    private lateinit var toolContent: TextView
    private lateinit var toolUsage: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.general_tools_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 获取参数
        tool = arguments?.getSerializable(ARG_TOOL) as? Tool
        // Each flag falls back to false or 0 when the arguments are missing or lack the key.
        isFavorited = arguments?.getBoolean(ARG_IS_FAVORITED, false) ?: false
        isPurchased = arguments?.getBoolean(ARG_IS_PURCHASED, false) ?: false
        userPoints = arguments?.getInt(ARG_USER_POINTS, 0) ?: 0
        hasActiveSubscription = arguments?.getBoolean(ARG_HAS_ACTIVE_SUBSCRIPTION, false) ?: false

        // 初始化视图
        initViews(view)

        // 加载工具信息
        loadToolData()

        // 监听收藏状态变化
        observeFavoriteStateChanges()
    }

    private fun initViews(view: View) {
        toolImage = view.findViewById(R.id.toolImage)
        toolName = view.findViewById(R.id.toolName)
        toolCategory = view.findViewById(R.id.toolCategory)
        tvProvider = view.findViewById(R.id.tv_provider)
        llFavorites = view.findViewById(R.id.ll_favorites)
        llGoPlay = view.findViewById(R.id.ll_go_play)

        screenshotsContainer = view.findViewById(R.id.screenshots_container)
        
        toolContent = view.findViewById(R.id.toolcontent)
        toolUsage = view.findViewById(R.id.toolusage)
    }

    /**
     * If the tool is missing or is not a Tool, nothing is filled in and no click listeners are
     * attached, so the layout keeps its defaults.
     */
    private fun loadToolData() {
        tool?.let { toolItem ->
            // 设置工具名称和分类
            toolName.text = toolItem.name
            // A category of Image is shown as [Image].
            toolCategory.text = "[${toolItem.category}]"
            
            // 设置开发商
            tvProvider.text = toolItem.provider ?: "未知"
            
            // 设置介绍
            toolContent.text = toolItem.content
            
            // 设置使用说明
            toolUsage.text = toolItem.usage ?: "暂无使用说明"

            // 加载工具图片
            loadToolImage(toolItem.imageUrl)

            // 加载截图
            loadScreenshots(toolItem.screenshots)

            // 设置收藏状态和按钮样式
            updateFavoriteState()
            // updateFavoriteState only calls updatePurchaseState, so this call repeats the same
            // update with the same result.
            updatePurchaseState()
            llFavorites.visibility = View.VISIBLE
            
            // 设置点击事件
            setupClickListeners(toolItem)
        }
    }

    /**
     * A null or empty URL uses ic_icon directly. The catch handles only exceptions thrown while
     * the Glide request is set up, because this request sets no error drawable for later load
     * failures.
     */
    private fun loadToolImage(imageUrl: String?) {
        if (!imageUrl.isNullOrEmpty()) {
            try {
                Glide.with(requireContext())
                    .load(imageUrl)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(toolImage)
            } catch (e: Exception) {
                toolImage.setImageResource(R.drawable.ic_icon)
            }
        } else {
            toolImage.setImageResource(R.drawable.ic_icon)
        }
    }

    /**
     * The container is cleared first, so calling this again replaces the screenshots instead of
     * adding duplicates.
     */
    private fun loadScreenshots(screenshots: List<Screenshot>?) {
        // 清空现有截图
        screenshotsContainer.removeAllViews()
        
        // 没有截图数据时直接返回
        if (screenshots.isNullOrEmpty()) {
            return
        }
        
        // 动态生成截图View
        screenshots.forEach { screenshot ->
            if (screenshot.isAvailable) {
                // Screenshots that are not available get no view and leave no gap in the row.
                val imageView = ImageView(requireContext())
                
                // 根据截图类型设置不同的布局参数
                val layoutParams = if (screenshot.type == "vertical") {
                    // 竖版图片：宽度120dp，高度200dp
                    LinearLayout.LayoutParams(getDp(120), getDp(200))
                } else {
                    // 横版图片：宽度200dp，高度120dp
                    LinearLayout.LayoutParams(getDp(200), getDp(120))
                }
                
                // Every image, including the first, gets a 15dp left margin.
                layoutParams.setMargins(getDp(15), 0, 0, 0)
                imageView.layoutParams = layoutParams
                imageView.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                imageView.background = ContextCompat.getDrawable(requireContext(), R.drawable.tools_rounded_corner)
                
                // 使用Glide加载截图
                Glide.with(requireContext())
                    .load(screenshot.url)
                    .placeholder(R.drawable.ic_icon)
                    .error(R.drawable.ic_icon)
                    .centerCrop()
                    .into(imageView)
                
                // 将生成的View添加到容器中
                screenshotsContainer.addView(imageView)
            }
        }
    }


    internal fun updateFavoriteState() {
        updatePurchaseState()
    }

    /**
     * The icon and text are looked up through view?, so they are skipped when the view is gone.
     * llFavorites is used directly. Purchased wins over favorited: a tool that is both shows the
     * exchanged icon and text, and its row is disabled.
     */
    private fun updatePurchaseState() {
        val toolbarIcon = view?.findViewById<ImageView>(R.id.iv_more_favorites)
        val toolbarText = view?.findViewById<TextView>(R.id.tv_more_favorites)
        
        // 优先级：已兑换 > 已收藏 > 未收藏
        toolbarIcon?.let { icon ->
            if (isPurchased) {
                // 已兑换：显示"已兑换"图标
                icon.setImageResource(R.drawable.ic_tools_buy)
                icon.alpha = 1.0f
            } else if (isFavorited) {
                // 已收藏：显示收藏成功图标
                icon.setImageResource(R.drawable.ic_tools_favorites_success)
                icon.alpha = 1.0f
            } else {
                // 未收藏：显示普通收藏图标，添加透明度效果
                icon.setImageResource(R.drawable.ic_tools_favorites)
                icon.alpha = 0.6f
            }
        }
        
        toolbarText?.let { text ->
            if (isPurchased) {
                // 已兑换：显示"已兑换"文字
                text.text = "已兑换"
            } else {
                // 未兑换：显示收藏状态文字
                text.text = if (isFavorited) "已收藏" else "点击收藏"
            }
        }
        
        // 如果已兑换，禁用收藏按钮
        if (isPurchased) {
            // Disabling and fading the row blocks taps even though setupClickListeners also clears
            // the listener.
            llFavorites.isClickable = false
            llFavorites.isEnabled = false
            llFavorites.alpha = 0.6f
        } else {
            llFavorites.isClickable = true
            llFavorites.isEnabled = true
            llFavorites.alpha = 1.0f
        }
    }

    /**
     * This runs once per view. The favorite listener is chosen from isPurchased at that moment,
     * and nothing in this class changes isPurchased afterward.
     */
    private fun setupClickListeners(tool: Tool) {
        // 收藏按钮点击事件
        if (!isPurchased) {
            llFavorites.setOnClickListener {
                // The launch uses the fragment's lifecycleScope. A user who is not logged in gets
                // a toast, and the favorite state stays as it was.
                lifecycleScope.launch {
                    // 检查用户登录状态
                    val authManager = AuthManager.getInstance(requireContext())
                    if (!authManager.isLoggedIn()) {
                        Toast.makeText(requireContext(), "请先登录后再收藏工具", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    
                    // 切换收藏状态并通知父组件
                    isFavorited = !isFavorited
                    updateFavoriteState()
                    onFavoriteClickCallback(tool)
                    Log.d("ToolDetailBottomSheet", "详情页收藏状态切换: $isFavorited")
                }
            }
        } else {
            // 如果已兑换，禁用收藏按钮
            llFavorites.setOnClickListener(null)
        }
        
        // 开始使用按钮点击事件
        llGoPlay.setOnClickListener {
           // The checks run in order: purchased, then subscription, then price. An empty price or
           // the free label launches directly. Any other price, with no purchase and no
           // subscription, opens the exchange sheet instead.
           if (isPurchased) {
                // 已兑换，直接使用
                dismiss()
                startToolActivity(tool)
            } else if (hasActiveSubscription) {
                // 有效订阅用户，直接使用
                dismiss()
                startToolActivity(tool)
            } else if (tool.price != "免费" && tool.price.isNotEmpty()) {
                // 收费工具，显示兑换对话框
                showExchangeDialog(tool)
            } else {
                // 免费工具，直接使用
                dismiss()
                startToolActivity(tool)
            }
        }
    }

    /**
     * The exchange handler calls the purchase callback and then reports success with a fixed
     * message right after that call returns, without waiting on any result.
     */
    private fun showExchangeDialog(tool: Tool) {
        val dialog = ToolExchangeBottomSheet.newInstance(
            tool = tool,
            userPoints = userPoints,
            onExchangeClick = { toolToPurchase, onResult ->
                // 通知父组件处理兑换
                onPurchaseClickCallback(toolToPurchase)
                onResult(true, "兑换成功！")
                // 关闭详情对话框
                dismiss()
            }
        )
        // The sheet is shown on the parent's fragment manager, so it is not a child of this sheet
        // that the dismiss in the handler would remove.
        dialog.show(parentFragmentManager, "ToolExchangeBottomSheet")
    }

    private fun startToolActivity(tool: Tool) {
        try {
            // 直接根据className启动对应的Activity
            val className = tool.className
            // Only names with the app package prefix that load to an Activity subclass are
            // started. Anything else does nothing and shows nothing to the user. A missing class
            // throws, and the catch logs it.
            if (className.isNotEmpty() && className.startsWith("com.welrotro.release")) {
                // 确保类继承自Activity
                val activityClass = Class.forName(className)
                if (Activity::class.java.isAssignableFrom(activityClass)) {
                    val intent = Intent(requireContext(), activityClass)
                    startActivity(intent)
                }
            }
        } catch (e: Exception) {
            Log.e("ToolDetailBottomSheet", "启动Activity失败: ${e.message}", e)
        }
    }

    /**
     * Without an attached context, the view model could not be created and the observer could not
     * be registered, so the method returns early.
     */
    private fun observeFavoriteStateChanges() {
        // 确保Fragment已附加到Context
        if (!isAdded || context == null) {
            Log.w("ToolDetailBottomSheet", "Fragment未附加到Context，跳过收藏状态监听")
            return
        }
        
        // 如果没有传入ToolsViewModel，创建一个新的实例
        val viewModel = toolsViewModel ?: try {
            ToolsViewModel(requireContext().applicationContext as Application)
        } catch (e: Exception) {
            Log.e("ToolDetailBottomSheet", "创建ToolsViewModel失败: ${e.message}", e)
            return
        }
        
        // 监听收藏状态变化
        viewModel.getFavoriteIds().observe(viewLifecycleOwner) { favoriteIds ->
            Log.d("ToolDetailBottomSheet", "收到收藏状态变化: $favoriteIds")
            // A null tool or id counts as not favorited. With IDs [3, 5] and tool id 5 this gives
            // true, and if isFavorited was false the button is redrawn.
            val isCurrentFavorited = tool?.id?.let { toolId ->
                favoriteIds.contains(toolId)
            } ?: false
            
            // 只有状态真正发生变化时才更新
            if (isCurrentFavorited != isFavorited) {
                Log.d("ToolDetailBottomSheet", "收藏状态发生变化: $isFavorited -> $isCurrentFavorited")
                isFavorited = isCurrentFavorited
                updateFavoriteState()
            }
        }
    }
    
    /**
     * Converts dp to pixels and truncates toward zero: at density 2.75, 120dp becomes 330 pixels,
     * and 15dp becomes 41 pixels (41.25 truncated).
     */
    private fun getDp(dp: Int): Int {
        return (dp * requireContext().resources.displayMetrics.density).toInt()
    }
}

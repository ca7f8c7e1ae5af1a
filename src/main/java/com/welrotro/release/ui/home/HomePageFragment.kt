/*
 * Shows one of two tool screens from a single fragment, chosen by the layout resource id passed to
 * newInstance. The home layout gets the full tool list and a notice bar; the favorites layout gets
 * favorited tools plus a second list of purchased tools. All data comes from ToolsViewModel
 * through LiveData observers tied to the view lifecycle, and each emission is pushed into the
 * matching ToolsAdapter. Taps go through openToolDetail, which uses purchase state, subscription
 * state and price to choose between launching an activity by class name and showing an exchange
 * sheet. Login state is rechecked on every resume and by a polling loop, and subscription state is
 * fetched from the subscription history service and written into the adapters.
 */
package com.welrotro.release.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrotro.release.R
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.tools.Notice
import com.welrotro.release.common.tools.Tool
import com.welrotro.release.common.tools.ToolDetailBottomSheet
import com.welrotro.release.common.tools.ToolExchangeBottomSheet
import com.welrotro.release.common.tools.ToolsAdapter
import com.welrotro.release.common.tools.ToolsViewModel
import com.welrotro.release.systems.payapi.SubscriptionHistoryService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class HomePageFragment : Fragment() {

    companion object {
        private const val ARG_LAYOUT_RES = "layout_res"
        
        /**
         * The layout id is stored in the arguments bundle rather than a constructor, because the
         * framework restores fragment arguments when it recreates the fragment. Every later branch
         * on page type reads it back from there.
         */
        fun newInstance(layoutRes: Int): HomePageFragment {
            val fragment = HomePageFragment()
            val args = Bundle()
            args.putInt(ARG_LAYOUT_RES, layoutRes)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The list, refresh layout and empty-text views are found in every layout. Both page layouts
     * must therefore provide these three ids, or initViews throws on the lateinit assignment.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    
    // 公告相关
    private lateinit var rvNotice: RelativeLayout
    /**
     * The notice views are assigned only when the inflated layout contains rv_notice. On the
     * favorites page they stay uninitialized, which is why updateNoticeDisplay checks
     * isInitialized before touching them.
     */
    private lateinit var tvNotice: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvTitle: TextView
    
    /**
     * The view model is scoped to this fragment. The home and favorites instances therefore each
     * hold their own copy of tools, favorites and purchases.
     */
    internal val toolsViewModel: ToolsViewModel by viewModels()
    /**
     * At most one of the two adapters is non-null, depending on the page type. Much of the shared
     * code, such as hasActiveSubscription, the subscription check and the login handlers, decides
     * what to do by testing which one is set. Neither adapter is ever reset to null once assigned.
     */
    private var toolsAdapter: ToolsAdapter? = null
    private var favoritesAdapter: ToolsAdapter? = null

    /**
     * Falls back to the home layout only when no arguments bundle exists. Bundle.getInt returns 0
     * for a missing key, so a bundle without the key yields 0 and is not replaced by the default.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 根据参数中的布局资源ID来加载不同的布局
        val layoutRes = arguments?.getInt(ARG_LAYOUT_RES) ?: R.layout.home_page_home
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(layoutRes, container, false)
    }

    /**
     * initViews must run first, because the setup methods and observers below read the lateinit
     * view fields. A layout id that matches neither page skips list setup entirely but still
     * registers the three observers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化视图
        initViews(view)
        
        // 设置工具页面
        val layoutRes = arguments?.getInt(ARG_LAYOUT_RES) ?: R.layout.home_page_home
        if (layoutRes == R.layout.home_page_home) {
            setupToolsList()
        } else if (layoutRes == R.layout.home_page_favorites) {
            setupFavoritesList()
        }
        
        // 观察收藏状态变化
        observeFavoriteStateChanges()
        
        // 观察用户信息更新事件
        observeUserInfoUpdates()
        
        // 观察登录状态变化
        observeLoginStateChanges()
    }

    /**
     * Runs after onViewCreated on first display and again on every return to the fragment. On the
     * home page the subscription check therefore runs twice on first display: once from
     * setupToolsList and once here.
     */
    override fun onResume() {
        super.onResume()
        
        // 刷新登录状态
        checkLoginStateAndUpdateData()
        
        // 强制检查订阅状态并更新适配器
        checkSubscriptionStatusAndUpdateAdapter()
    }

    /**
     * findViewById with a nullable type is used to probe for rv_notice. If the probe finds
     * nothing, none of the four notice fields is assigned.
     */
    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        tvEmpty = view.findViewById(R.id.tv_empty)
        
        // 初始化公告相关视图（仅首页有）
        val rvNoticeView = view.findViewById<RelativeLayout?>(R.id.rv_notice)
        if (rvNoticeView != null) {
            rvNotice = view.findViewById(R.id.rv_notice)
            tvNotice = view.findViewById(R.id.tv_notice)
            tvTime = view.findViewById(R.id.tv_time)
            tvTitle = view.findViewById(R.id.tv_title)
            
            // 初始时隐藏公告栏
            rvNotice.visibility = View.GONE
        }
    }

    /**
     * The adapter lambdas look up toolsAdapter lazily. They only run after the assignment has
     * finished, so the !! and the self-reference inside checkSubscriptionStatus are resolved by
     * then.
     */
    private fun setupToolsList() {
        // 创建工具适配器
        toolsAdapter = ToolsAdapter(
            onFavoriteClick = { toolId ->
                val tool = toolsAdapter!!.getToolAt(toolsAdapter!!.tools.indexOfFirst { it.id == toolId })
                tool?.let { handleFavoriteClick(it) }
            },
            onToolClick = { toolId ->
                showToolDetailBottomSheet(toolId)
            },
            onToolOpenClick = { tool ->
                openToolDetail(tool)
            },
            isFavoriteChecker = { toolId ->
                toolsViewModel.isToolFavorited(toolId)
            },
            isPurchasedChecker = { toolId ->
                toolsViewModel.isToolPurchased(toolId)
            },
            checkSubscriptionStatus = {
                toolsAdapter?.hasActiveSubscription ?: false
            }
        )
        
        // 设置RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The adapter is assigned before observeToolsData runs, because that observer dereferences
        // toolsAdapter with !!.
        recyclerView.adapter = toolsAdapter
        
        // 设置下拉刷新
        setupSwipeRefresh()
        
        // 观察工具数据
        observeToolsData()
        
        // 加载工具数据
        loadToolsData()
        
        // 检查订阅状态
        checkSubscriptionStatusAndUpdateAdapter()
    }

    /**
     * The purchased-tools adapter lives only in a local variable and the RecyclerView.
     * observePurchasedToolsData later finds it again through rv_purchased_tools.adapter. Its
     * favorite checker always returns false and its purchased checker always returns true, because
     * everything shown in it is already purchased.
     */
    private fun setupFavoritesList() {
        // 获取当前视图以查找已兑换工具相关视图
        val favoritesView = view
        
        // 获取已兑换工具相关视图
        val rvPurchasedTools = favoritesView?.findViewById<RecyclerView>(R.id.rv_purchased_tools)
        // These lookups go through the nullable view property and the results are never
        // dereferenced with !!. A layout without these ids simply leaves the purchased list unset.
        val tvPurchasedEmpty = favoritesView?.findViewById<TextView>(R.id.tv_purchased_empty)
        val tvPurchasedTitle = favoritesView?.findViewById<TextView>(R.id.tv_purchased_title)
        val tvFavoritesTitle = favoritesView?.findViewById<TextView>(R.id.tv_favorites_title)
        
        // 创建已兑换工具适配器（简化版本）
        val purchasedToolsAdapter = ToolsAdapter(
            onFavoriteClick = { _ -> 
                // 收藏页面的已兑换工具不需要处理收藏点击
            },
            onToolClick = { toolId ->
                showToolDetailBottomSheet(toolId)
            },
            onToolOpenClick = { tool ->
                openToolDetail(tool)
            },
            isFavoriteChecker = { _ -> false },
            isPurchasedChecker = { _ -> true }
        )
        
        // 创建收藏工具适配器
        favoritesAdapter = ToolsAdapter(
            onFavoriteClick = { toolId ->
                val tool = favoritesAdapter!!.getToolAt(favoritesAdapter!!.tools.indexOfFirst { it.id == toolId })
                tool?.let { handleFavoriteClick(it) }
            },
            onToolClick = { toolId ->
                showToolDetailBottomSheet(toolId)
            },
            onToolOpenClick = { tool ->
                openToolDetail(tool)
            },
            isFavoriteChecker = { toolId ->
                toolsViewModel.isToolFavorited(toolId)
            },
            isPurchasedChecker = { toolId ->
                toolsViewModel.isToolPurchased(toolId)
            }
        )
        
        // 设置已兑换工具 RecyclerView
        rvPurchasedTools?.layoutManager = LinearLayoutManager(requireContext())
        // The favorites list uses the shared recyclerView, while purchases use a separate list.
        // updateEmptyState only toggles the shared list and tvEmpty, and never the purchased list.
        rvPurchasedTools?.adapter = purchasedToolsAdapter

        // 设置收藏工具 RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The empty state starts as shown and stays that way until the first updateFavoritesList
        // call computes the real list.
        recyclerView.adapter = favoritesAdapter
        
        // 设置下拉刷新
        setupSwipeRefresh()
        
        // 收藏列表初始状态为空
        updateEmptyState(true)
        
        // 观察收藏数据
        observeFavoritesData()
        
        // 观察已兑换工具数据
        observePurchasedToolsData()
        
        // 加载收藏数据
        loadFavoritesData()
        
        // 加载已兑换工具数据
        loadPurchasedToolsData()
    }

    /**
     * The page type is read when the refresh gesture happens, not when the listener is installed.
     * Both branches refresh tools and favorites; only the favorites page also refreshes purchases,
     * and only the home page refreshes notices.
     */
    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            val layoutRes = arguments?.getInt(ARG_LAYOUT_RES) ?: R.layout.home_page_home
            if (layoutRes == R.layout.home_page_home) {
                toolsViewModel.refreshTools()
                // 同时刷新收藏状态
                toolsViewModel.refreshFavorites()
                // 同时刷新公告
                toolsViewModel.refreshNotices()
            } else if (layoutRes == R.layout.home_page_favorites) {
                toolsViewModel.refreshFavorites()
                toolsViewModel.refreshPurchasedTools()
                toolsViewModel.refreshTools()
            }
        }
    }

    /**
     * The spinner on the refresh layout is driven only by the view model's refreshing flag, so it
     * stops when the view model clears that flag. The loading and error observers are registered
     * with empty bodies.
     */
    private fun observeToolsData() {
        // 观察可用工具列表
        toolsViewModel.availableTools.observe(viewLifecycleOwner) { tools ->
            toolsAdapter!!.updateTools(tools)
        }
        
        // 观察公告数据
        toolsViewModel.getNotices().observe(viewLifecycleOwner) { notices ->
            updateNoticeDisplay(notices)
        }
        
        // 观察加载状态（不做处理）
        toolsViewModel.isLoading().observe(viewLifecycleOwner) { _ ->
        }
        
        // 观察刷新状态
        toolsViewModel.isRefreshing().observe(viewLifecycleOwner) { isRefreshing ->
            swipeRefreshLayout.isRefreshing = isRefreshing
        }
        
        // 观察错误消息（不做处理）
        toolsViewModel.getErrorMessage().observe(viewLifecycleOwner) { _ ->
        }
    }

    /**
     * allTools and favoriteIds are local variables captured by the observers below, and they hold
     * the latest value seen from each source. Each observer recomputes the list from both. For
     * example, if tools arrive before favorites, the first call filters against an empty set and
     * shows nothing until the favorites emission arrives.
     */
    private fun observeFavoritesData() {
        // 观察所有工具列表
        var allTools: List<Tool> = emptyList()
        var favoriteIds: Set<Int> = emptySet()
        
        toolsViewModel.getTools().observe(viewLifecycleOwner) { toolsList ->
            allTools = toolsList
            updateFavoritesList(allTools, favoriteIds)
        }
        
        // 观察收藏ID列表
        toolsViewModel.getFavoriteIds().observe(viewLifecycleOwner) { ids ->
            favoriteIds = ids
            updateFavoritesList(allTools, favoriteIds)
        }
        
        // 观察已兑换工具ID列表（用于过滤收藏列表）
        toolsViewModel.getPurchasedToolIds().observe(viewLifecycleOwner) { purchasedIds ->
            Log.d("HomePageFragment", "购买状态变化，更新收藏列表: $purchasedIds")
            // The purchased ids are not passed in; updateFavoritesList reads them from the view
            // model's current value. This observer only triggers a recomputation with the tools
            // and favorites captured so far.
            updateFavoritesList(allTools, favoriteIds)
        }
        
        // 观察加载状态（不做处理）
        toolsViewModel.isLoading().observe(viewLifecycleOwner) { _ ->
        }
        
        // 观察刷新状态
        toolsViewModel.isRefreshing().observe(viewLifecycleOwner) { isRefreshing ->
            swipeRefreshLayout.isRefreshing = isRefreshing
        }
        
        // 观察错误消息（不做处理）
        toolsViewModel.getErrorMessage().observe(viewLifecycleOwner) { _ ->
        }
    }

    /**
     * The result is the tools whose id is favorited and not purchased, in the order of allTools.
     * For example, tools 1 to 4 with favorites {2, 3} and purchases {3} yield only tool 2. Missing
     * purchase data counts as an empty set, so no favorite is excluded on that basis.
     */
    private fun updateFavoritesList(allTools: List<Tool>, favoriteIds: Set<Int>) {
        // 当 ViewModel 数据发生变化时自动调用 更新收藏列表
        Log.d("HomePageFragment", "更新收藏列表: allTools.size=${allTools.size}, favoriteIds.size=${favoriteIds.size}")
        
        // 获取已兑换的工具ID列表
        val purchasedToolIds = toolsViewModel.getPurchasedToolIds().value ?: emptySet()
        Log.d("HomePageFragment", "已购买工具ID: $purchasedToolIds")
        
        // 过滤出收藏的工具（排除已兑换的工具）
        val favoriteTools = allTools.filter { tool ->
            favoriteIds.contains(tool.id) && !purchasedToolIds.contains(tool.id)
        }
        
        Log.d("HomePageFragment", "过滤后的收藏工具数量: ${favoriteTools.size} (排除已购买工具)")
        
        // 更新收藏列表
        if (favoritesAdapter != null) {
            // Two separate updates are made: the list contents, and the favorite ids the adapter
            // keeps for drawing the heart state. The ids passed here include purchased favorites,
            // even though those rows are filtered out.
            favoritesAdapter!!.updateTools(favoriteTools)
            favoritesAdapter!!.updateFavorites(favoriteIds)
        }
        
        // 更新空状态
        updateEmptyState(favoriteTools.isEmpty())
    }

    /**
     * The home and favorites pages load the same two data sets at setup. Purchases for the home
     * page come only from the login checks.
     */
    private fun loadToolsData() {
        // 初始化时加载所有数据
        toolsViewModel.loadTools()
        toolsViewModel.loadFavorites()
    }

    private fun loadFavoritesData() {
        // 初始化时加载所有数据
        toolsViewModel.loadTools()
        toolsViewModel.loadFavorites()
    }

    private fun loadPurchasedToolsData() {
        // 初始化时加载已兑换工具数据
        toolsViewModel.loadPurchasedTools()
    }

    /**
     * Each purchase record is matched to a full Tool by toolId using the current tools value.
     * Records with no matching tool are dropped, so three records with only two known tools show
     * two rows.
     */
    private fun observePurchasedToolsData() {
        // 观察已兑换工具列表数据变化
        toolsViewModel.getPurchasedTools().observe(viewLifecycleOwner) { purchasedTools ->
            Log.d("HomePageFragment", "已购买工具列表更新: ${purchasedTools.size}个工具")
            
            // 获取工具信息
            val allTools = toolsViewModel.getTools().value ?: emptyList()
            val purchasedToolsWithInfo = purchasedTools.mapNotNull { purchasedTool ->
                allTools.find { it.id == purchasedTool.toolId }
            }
            
            Log.d("HomePageFragment", "过滤后的已购买工具数量: ${purchasedToolsWithInfo.size}")
            
            // When every record fails to match, usually because tools have not loaded yet, a tool
            // refresh is requested and the list and empty text are left as they were. This
            // observer fires again only on the next purchases emission.
            if (purchasedToolsWithInfo.isEmpty() && purchasedTools.isNotEmpty()) {
                Log.w("HomePageFragment", "已购买工具列表不为空，但过滤后为空，可能需要刷新工具列表")
                // 强制刷新工具列表，等待工具数据更新后再处理
                toolsViewModel.refreshTools()
                return@observe
            }
            
            // 更新已兑换工具适配器
            val rvPurchasedTools = view?.findViewById<RecyclerView>(R.id.rv_purchased_tools)
            val tvPurchasedEmpty = view?.findViewById<TextView>(R.id.tv_purchased_empty)
            
            Log.d("HomePageFragment", "准备更新已购买工具适配器: rvPurchasedTools=${rvPurchasedTools}")
            
            rvPurchasedTools?.adapter?.let { adapter ->
                if (adapter is ToolsAdapter) {
                    Log.d("HomePageFragment", "更新已购买工具适配器: ${purchasedToolsWithInfo.size}个工具")
                    adapter.updateTools(purchasedToolsWithInfo)
                    // The adapter receives both the matched Tool rows and the full set of
                    // purchased ids, including ids that had no matching tool.
                    adapter.updatePurchasedTools(purchasedTools.map { it.toolId }.toSet())
                    adapter.notifyDataSetChanged()
                    Log.d("HomePageFragment", "已购买工具适配器更新完成")
                } else {
                    Log.w("HomePageFragment", "已购买工具适配器不是ToolsAdapter类型: ${adapter.javaClass.simpleName}")
                }
            } ?: Log.w("HomePageFragment", "已购买工具RecyclerView的适配器为空")
            
            // 更新空状态
            if (purchasedToolsWithInfo.isEmpty()) {
                // The empty text is shown first with whatever text it already had. The
                // asynchronous subscription check then replaces the text once it completes.
                tvPurchasedEmpty?.visibility = View.VISIBLE
                // 检查是否为Pro用户，更新空状态文案
                checkSubscriptionStatusAndUpdateEmptyText(tvPurchasedEmpty)
            } else {
                tvPurchasedEmpty?.visibility = View.GONE
            }
        }
    }

    /**
     * Only the favorites page toggles between tvEmpty and the list. On the home page the login
     * handlers still call this method, and it only logs.
     */
    private fun updateEmptyState(isEmpty: Boolean) {
        // 根据当前页面类型更新空状态
        val layoutRes = arguments?.getInt(ARG_LAYOUT_RES) ?: R.layout.home_page_home
        if (layoutRes == R.layout.home_page_favorites) {
            // 只有在收藏页面时才更新空状态
            Log.d("HomePageFragment", "更新收藏列表空状态: isEmpty=$isEmpty, layoutRes=$layoutRes")
            if (isEmpty) {
                tvEmpty.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                Log.d("HomePageFragment", "显示收藏列表空状态提示")
            } else {
                tvEmpty.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                Log.d("HomePageFragment", "隐藏收藏列表空状态提示，显示收藏列表")
            }
        } else {
            // 首页不更新空状态
            Log.d("HomePageFragment", "不是收藏页，不更新空状态")
        }
    }

    /**
     * The checks run in a fixed order, and the first match wins: unavailable tools show a toast;
     * purchased tools open; subscribers open any available tool; a priced tool shows the exchange
     * sheet; everything else opens. For example, an empty price string skips the exchange branch
     * and opens the tool directly, as a free tool does.
     */
    private fun openToolDetail(tool: Tool) {
        Log.d("HomePageFragment", "点击工具: ${tool.name} (ID: ${tool.id})")
        
        // 检查工具是否可用
        if (!tool.isAvailable) {
            Toast.makeText(requireContext(), "功能未上线", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 检查是否已购买
        val isPurchased = toolsViewModel.isToolPurchased(tool.id)
        if (isPurchased) {
            // 已购买 根据类名路由到对应页面
            openToolActivity(tool)
            return
        }
        
        // 检查是否有活跃订阅
        val hasSubscription = hasActiveSubscription()
        if (hasSubscription) {
            // 有订阅 根据类名路由到对应页面
            openToolActivity(tool)
            return
        }
        
        // 未购买且无订阅，检查是否是付费工具
        if (tool.price != "免费" && tool.price.isNotEmpty()) {
            // 付费工具，显示兑换对话框
            showExchangeDialog(tool)
            return
        }
        
        // 免费工具，直接路由到对应页面
        openToolActivity(tool)
    }
    
    // 显示兑换底部弹窗
    private fun showExchangeDialog(tool: Tool) {
        // bottomSheet is declared before the sheet is built so that the confirm callback can close
        // over it. The callback runs only after the assignment below, so the new balance reaches
        // the shown sheet.
        lifecycleScope.launch {
            // The holder starts empty. Both the normal branch and the error branch assign it
            // before showing the sheet, so the exchange callback can reach whichever sheet is on
            // screen.
            val bottomSheet = Ref.ObjectRef<ToolExchangeBottomSheet?>()
            try {
                // A null user info, or null points, shows the sheet with 0 points. Any exception
                // while fetching also falls through to a sheet with 0 points.
                val authManager = AuthManager.getInstance(requireContext())
                val userInfo = authManager.getUserInfo()
                val userPoints = userInfo?.points ?: 0
                
                val sheet = ToolExchangeBottomSheet.newInstance(
                    tool = tool,
                    userPoints = userPoints
                ) { selectedTool, onResult ->
                    // 在协程中执行兑换
                    lifecycleScope.launch {
                        // The result goes to the sheet, which shows it and closes itself on
                        // success; the lists and the balance are refreshed by the action.
                        ExchangeToolAction(this@HomePageFragment, selectedTool, onResult, bottomSheet)()
                    }
                }
                // The assignment must happen before show. Otherwise a confirm that arrives
                // afterwards would hand the action an empty holder.
                bottomSheet.element = sheet
                sheet.show(parentFragmentManager, "ToolExchangeBottomSheet")
            } catch (e: Exception) {
                Log.e("HomePageFragment", "获取用户信息失败: ${e.message}", e)
                // 即使获取用户信息失败 也显示弹窗
                val sheet = ToolExchangeBottomSheet.newInstance(
                    tool = tool,
                    userPoints = 0
                ) { selectedTool, onResult ->
                    // 在协程中执行兑换
                    lifecycleScope.launch {
                        ExchangeToolAction(this@HomePageFragment, selectedTool, onResult, bottomSheet)()
                    }
                }
                bottomSheet.element = sheet
                sheet.show(parentFragmentManager, "ToolExchangeBottomSheet")
            }
        }
    }
    
    // 打开工具对应的 Activity
    private fun openToolActivity(tool: Tool) {
        // Every failure, including a name that Class.forName cannot resolve, ends in a toast
        // rather than a crash. Empty names, names outside the app package prefix, and non-Activity
        // classes are rejected before any Intent is built.
        try {
            val className = tool.className
            if (className.isEmpty()) {
                Toast.makeText(requireContext(), "该工具暂不可用", Toast.LENGTH_SHORT).show()
                return
            }
            
            // 安全检查：只允许启动应用内的 Activity
            if (!className.startsWith("com.welrotro.release")) {
                Toast.makeText(requireContext(), "非法页面访问", Toast.LENGTH_SHORT).show()
                Log.w("HomePageFragment", "尝试访问非法页面: $className")
                return
            }
            
            // 根据类名创建Intent
            val clazz = Class.forName(className)
            
            // 检查类是否存在且是Activity
            if (Activity::class.java.isAssignableFrom(clazz)) {
                // The target activity receives every Tool field as a separate extra under a
                // "tool_" key, so it can render without looking the tool up again.
                val intent = Intent(requireContext(), clazz)
                
                // 传递工具ID和相关信息
                intent.putExtra("tool_id", tool.id)
                intent.putExtra("tool_name", tool.name)
                intent.putExtra("tool_content", tool.content)
                intent.putExtra("tool_category", tool.category)
                intent.putExtra("tool_price", tool.price)
                intent.putExtra("tool_image_url", tool.imageUrl)
                intent.putExtra("tool_usage", tool.usage)
                intent.putExtra("tool_provider", tool.provider)
                intent.putExtra("tool_item_type", tool.itemType)
                intent.putExtra("tool_unlock_type", tool.unlockType)
                intent.putExtra("tool_class_name", tool.className)
                
                startActivity(intent)
                Log.d("HomePageFragment", "成功启动Activity: $className")
            } else {
                Toast.makeText(requireContext(), "目标不是 Activity", Toast.LENGTH_SHORT).show()
                Log.w("HomePageFragment", "目标类不是Activity: $className")
            }
            
        } catch (e: Exception) {
            Log.e("HomePageFragment", "启动Activity失败: ${e.message}", e)
            Toast.makeText(requireContext(), "打开页面失败", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun showProductDetail(tool: Tool) {
        Toast.makeText(requireContext(), "商品详情：${tool.name}", Toast.LENGTH_SHORT).show()
        Log.d("HomePageFragment", "显示商品详情: ${tool.name}")
    }

    /**
     * The tool is looked up in the view model's current tool list. An id missing there, or a list
     * that has not loaded yet, shows a toast instead of the sheet.
     */
    private fun showToolDetailBottomSheet(toolId: Int) {
        val tool = toolsViewModel.getTools().value?.find { it.id == toolId }
        if (tool != null) {
            // 获取收藏状态
            val isFavorited = toolsViewModel.isToolFavorited(toolId)
            
            // 获取已兑换状态
            val isPurchased = toolsViewModel.isToolPurchased(toolId)
            
            // Favorite and purchase state are captured before the coroutine starts. Points and
            // subscription state are read inside it.
            Log.d("HomePageFragment", "显示工具详情: ${tool.name}, 收藏状态: $isFavorited, 购买状态: $isPurchased")
            
            // 获取用户积分和订阅状态
            lifecycleScope.launch {
                try {
                    val authManager = AuthManager.getInstance(requireContext())
                    val userInfo = authManager.getUserInfo()
                    val userPoints = userInfo?.points ?: 0
                    // The subscription value comes from whichever adapter is set, as cached there.
                    // No fresh network check happens when the sheet opens.
                    val hasSubscription = hasActiveSubscription()
                    
                    val bottomSheet = ToolDetailBottomSheet.newInstance(
                        tool = tool,
                        isFavorited = isFavorited,
                        isPurchased = isPurchased,
                        userPoints = userPoints,
                        hasActiveSubscription = hasSubscription,
                        toolsViewModel = toolsViewModel,
                        onFavoriteToggle = { toggledTool ->
                            handleFavoriteClick(toggledTool)
                        },
                        onPurchase = { purchasedTool ->
                            // 处理购买逻辑
                            toolsViewModel.purchaseTool(purchasedTool.id)
                        }
                    )
                    bottomSheet.show(parentFragmentManager, "ToolDetailBottomSheet")
                    Log.d("HomePageFragment", "显示工具详情BottomSheet: ${tool.name}")
                } catch (e: Exception) {
                    Log.e("HomePageFragment", "获取用户信息失败: ${e.message}", e)
                    // 即使获取用户信息失败，也显示弹窗
                    val bottomSheet = ToolDetailBottomSheet.newInstance(
                        tool = tool,
                        isFavorited = isFavorited,
                        isPurchased = isPurchased,
                        userPoints = 0,
                        toolsViewModel = toolsViewModel,
                        onFavoriteToggle = { toggledTool ->
                            handleFavoriteClick(toggledTool)
                        },
                        onPurchase = { purchasedTool ->
                            // 处理购买逻辑
                            toolsViewModel.purchaseTool(purchasedTool.id)
                        }
                    )
                    bottomSheet.show(parentFragmentManager, "ToolDetailBottomSheet")
                    Log.d("HomePageFragment", "显示工具详情BottomSheet: ${tool.name}")
                }
            }
        } else {
            Toast.makeText(requireContext(), "工具信息不存在", Toast.LENGTH_SHORT).show()
            Log.w("HomePageFragment", "找不到工具ID: $toolId")
        }
    }

    /**
     * The observer only logs when the flag is true; no view is changed here.
     */
    private fun observeUserInfoUpdates() {
        // 观察用户信息更新事件
        toolsViewModel.getUserInfoUpdated().observe(viewLifecycleOwner) { updated ->
            if (updated) {
                Log.d("HomePageFragment", "用户信息已更新，需要刷新拼命果余额")
            }
        }
    }

    // 检查登录状态并更新数据
    private fun checkLoginStateAndUpdateData() {
        // 检查Fragment是否已添加到Context
        if (!isAdded || context == null) {
            Log.w("HomePageFragment", "Fragment未附加到Context，跳过状态检查")
            return
        }
        
        // 在协程中检查登录状态
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val authManager = AuthManager.getInstance(requireContext())
                val isLoggedIn = authManager.isLoggedIn()

                Log.d("HomePageFragment", "onResume检查登录状态: $isLoggedIn")
                
                // A logged-in user triggers reloads of favorites and purchases. A logged-out user
                // triggers clearUserData. Both branches redraw the adapters at once, before new
                // data arrives.
                if (isLoggedIn) {
                    // 用户已登录，重新加载用户数据
                    Log.d("HomePageFragment", "用户已登录，加载用户数据")
                    
                    // 加载收藏数据
                    toolsViewModel.loadFavorites()
                    toolsViewModel.loadPurchasedTools()

                    // 刷新工具适配器以显示用户特定内容
                    toolsAdapter?.notifyDataSetChanged()
                    // Passing false reveals the favorites list immediately. The next
                    // updateFavoritesList call then resets the empty state from the actual
                    // filtered list.
                    favoritesAdapter?.notifyDataSetChanged()

                    // 更新空状态
                    updateEmptyState(false)
                    
                } else {
                    // 用户未登录，清除相关数据
                    Log.d("HomePageFragment", "用户未登录，清除相关状态")

                    // 清除收藏状态
                    toolsViewModel.clearUserData()

                    // 刷新工具适配器以清除用户特定内容
                    toolsAdapter?.notifyDataSetChanged()
                    favoritesAdapter?.notifyDataSetChanged()

                    // 更新空状态
                    updateEmptyState(true)
                }
            } catch (e: Exception) {
                Log.e("HomePageFragment", "检查登录状态失败: ${e.message}", e)
            }
        }
    }
    
    // 定期检查登录状态变化
    private fun observeLoginStateChanges() {
        // 在协程中定期检查登录状态
        viewLifecycleOwner.lifecycleScope.launch {
            // The first poll compares against false. A user who is already logged in therefore
            // counts as a change and triggers a load, while a logged-out user does not trigger a
            // clear.
            var lastLoginState = false
            
            while (true) {
                try {
                    if (!isAdded || context == null) {
                        Log.w("HomePageFragment", "Fragment未附加到Context，停止监听登录状态")
                        break
                    }
                    // 检查登录状态
                    val authManager = AuthManager.getInstance(requireContext())
                    val isLoggedIn = authManager.isLoggedIn()
                    
                    // 如果状态发生变化，更新数据
                    if (isLoggedIn != lastLoginState) {
                        Log.d("HomePageFragment", "登录状态发生变化: $lastLoginState -> $isLoggedIn")
                        
                        if (isLoggedIn) {
                            // 用户刚登录 加载用户数据
                            Log.d("HomePageFragment", "检测到用户已登录，加载用户数据")
                            toolsViewModel.loadFavorites()
                            toolsViewModel.loadPurchasedTools()
                            
                            // 刷新工具适配器
                            toolsAdapter?.notifyDataSetChanged()
                            favoritesAdapter?.notifyDataSetChanged()
                            
                            // 更新空状态
                            updateEmptyState(false)
                        } else {
                            // 用户刚退出登录 清除相关数据
                            Log.d("HomePageFragment", "检测到用户已退出登录，清除相关状态")
                            toolsViewModel.clearUserData()
                            
                            // 刷新工具适配器
                            toolsAdapter?.notifyDataSetChanged()
                            favoritesAdapter?.notifyDataSetChanged()
                            
                            // 更新空状态
                            updateEmptyState(true)
                        }
                        
                        lastLoginState = isLoggedIn
                    }
                    
                    // 每3秒检查一次
                    kotlinx.coroutines.delay(3000)
                } catch (e: Exception) {
                    Log.e("HomePageFragment", "检查登录状态失败: ${e.message}", e)
                    // The wait is repeated after an exception, so a failing login check retries
                    // every 3000 ms instead of spinning.
                    kotlinx.coroutines.delay(3000)
                }
            }
        }
    }

    /**
     * The AuthManager instance is fetched before the coroutine starts. The launch is tied to the
     * view lifecycle, so it is cancelled if the view is destroyed.
     */
    private fun handleFavoriteClick(tool: Tool) {
        Log.d("HomePageFragment", "处理收藏点击: ${tool.name} (ID: ${tool.id})")

        // 在协程中检查登录状态
        val authManager = AuthManager.getInstance(requireContext())
        // If the user is not logged in, the action asks them to log in and changes nothing.
        viewLifecycleOwner.lifecycleScope.launch {
            FavoriteClickAction(authManager, this@HomePageFragment, tool)()
        }
    }

    /**
     * This runs on both pages. On the favorites page the list is rebuilt here through
     * updateFavoritesList, as in observeFavoritesData, so purchased tools stay excluded whichever
     * observer runs last.
     */
    private fun observeFavoriteStateChanges() {
        // 观察收藏状态变化，直接更新本地列表
        toolsViewModel.getFavoriteIds().observe(viewLifecycleOwner) { favoriteIds ->
            Log.d("HomePageFragment", "收藏状态变化: $favoriteIds")
            
            // 直接刷新所有适配器
            if (toolsAdapter != null) {
                // The home adapter redraws but keeps its list. The row's favorite state is read
                // back through isFavoriteChecker from the view model when the row rebinds.
                toolsAdapter!!.notifyDataSetChanged()
                Log.d("HomePageFragment", "已刷新首页适配器")
            }
            if (favoritesAdapter != null) {
                // 对于收藏页面，需要重新构建列表
                val allTools = toolsViewModel.getTools().value ?: emptyList()
                // This call uses the view model's current tools instead of the local allTools in
                // observeFavoritesData. If tools have not loaded yet, the list is empty.
                updateFavoritesList(allTools, favoriteIds)
                Log.d("HomePageFragment", "已刷新收藏页适配器")
            }
        }
    }

    /**
     * Only the first notice with isAvailable set is shown. If none are available, the whole bar is
     * hidden.
     */
    private fun updateNoticeDisplay(notices: List<Notice>) {
        if (!::rvNotice.isInitialized) return // 检查是否初始化
        
        // 只保留可用的公告
        val availableNotices = notices.filter { it.isAvailable }
        
        if (availableNotices.isNotEmpty()) {
            val notice = availableNotices.first() // 只显示第一条通知
            
            // 显示通知栏
            tvTitle.text = notice.title
            tvTime.text = notice.time
            // 设置跑马灯效果
            tvTitle.isSelected = true
            
            rvNotice.visibility = View.VISIBLE
        } else {
            // 隐藏通知栏
            rvNotice.visibility = View.GONE
        }
    }
    
    /**
     * 检查用户是否有活跃 Pro 订阅
     * @return 是否有活跃 Pro 订阅
     */
    private fun hasActiveSubscription(): Boolean {
        var hasSubscription = false
        
        try {
            // 优先使用 toolsAdapter 的订阅状态
            if (toolsAdapter != null) {
                return toolsAdapter!!.hasActiveSubscription
            }
            
            // 否则检查 favoritesAdapter 的订阅状态
            if (favoritesAdapter != null) {
                hasSubscription = favoritesAdapter!!.hasActiveSubscription
            }
        }catch (e: Exception) {
            // 如果出现异常，返回默认值
            hasSubscription = false
        }

        return hasSubscription
    }
    
    /**
     * 检查订阅状态并更新适配器
     */
    private fun checkSubscriptionStatusAndUpdateAdapter() {
        val hasToolsAdapter = toolsAdapter != null
        val hasFavoritesAdapter = favoritesAdapter != null
        
        if (!hasToolsAdapter && !hasFavoritesAdapter) {
            Log.d("HomePageFragment", "没有适配器初始化，跳过订阅状态检查")
            return
        }

        Log.d("HomePageFragment", "开始检查订阅状态: toolsAdapter=$hasToolsAdapter, favoritesAdapter=$hasFavoritesAdapter")
        
        // 在协程中检查订阅状态
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val authManager = AuthManager.getInstance(requireContext())
                val isLoggedIn = authManager.isLoggedIn()
                
                if (!isLoggedIn) {
                    // 未登录，使用所有适配器设置为非 Pro 状态
                    if (hasToolsAdapter) {
                        toolsAdapter!!.updateSubscriptionStatus(false)
                    }
                    if (hasFavoritesAdapter) {
                        favoritesAdapter!!.updateSubscriptionStatus(false)
                    }
                    return@launch
                }
                
                // 检查订阅状态
                val subscriptionService = SubscriptionHistoryService()
                // The subscription history call runs on the IO dispatcher. The adapter updates
                // after it run back on the coroutine's main-thread context.
                val result = withContext(Dispatchers.IO) {
                    CheckSubscriptionStatusAndUpdateAdapterResult(subscriptionService)()
                }
                
                result.fold(
                    onSuccess = { historyItems ->
                        val hasActiveSubscription = historyItems.any { item ->
                            item.record_type == "completed" && item.is_active()
                        }
                        
                        Log.d("HomePageFragment", "订阅状态检查结果: $hasActiveSubscription")
                        Log.d("HomePageFragment", "订阅历史记录数量: ${historyItems.size}")
                        historyItems.forEach { item ->
                            Log.d("HomePageFragment", "记录: record_type=${item.record_type}, is_active=${item.is_active()}")
                        }
                        
                        if (hasToolsAdapter) {
                            toolsAdapter!!.updateSubscriptionStatus(hasActiveSubscription)
                            Log.d("HomePageFragment", "更新首页适配器订阅状态: $hasActiveSubscription")
                        }
                        if (hasFavoritesAdapter) {
                            favoritesAdapter!!.updateSubscriptionStatus(hasActiveSubscription)
                            Log.d("HomePageFragment", "更新收藏页面适配器订阅状态: $hasActiveSubscription")
                        }
                        
                        // 强制刷新 RecyclerView
                        Log.d("HomePageFragment", "强制刷新RecyclerView")
                        recyclerView.adapter?.notifyDataSetChanged()
                    },
                    onFailure = {
                        // 检查失败，使用所有适配器设置为非 Pro 状态
                        if (hasToolsAdapter) {
                            toolsAdapter!!.updateSubscriptionStatus(false)
                        }
                        if (hasFavoritesAdapter) {
                            favoritesAdapter!!.updateSubscriptionStatus(false)
                        }
                    }
                )
                
            } catch (e: Exception) {
                // 忽略错误，使用所有适配器设置为非 Pro 状态
                if (hasToolsAdapter) {
                    toolsAdapter!!.updateSubscriptionStatus(false)
                }
                if (hasFavoritesAdapter) {
                    favoritesAdapter!!.updateSubscriptionStatus(false)
                }
            }
        }
    }
    
    /**
     * 检查订阅状态并更新空状态文案
     * @param tvPurchasedEmpty 已兑换工具空状态视图
     */
    private fun checkSubscriptionStatusAndUpdateEmptyText(tvPurchasedEmpty: TextView?) {
        // 在协程中检查订阅状态
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val authManager = AuthManager.getInstance(requireContext())
                val isLoggedIn = authManager.isLoggedIn()
                
                if (!isLoggedIn) {
                    // 未登录，使用默认文案
                    tvPurchasedEmpty?.text = "暂无已兑换的工具"
                    return@launch
                }
                
                // 检查订阅状态
                val subscriptionService = SubscriptionHistoryService()
                val result = withContext(Dispatchers.IO) {
                    CheckSubscriptionStatusAndUpdateEmptyTextResult(subscriptionService)()
                }
                
                result.fold(
                    onSuccess = { historyItems ->
                        val hasActiveSubscription = historyItems.any { item ->
                            item.record_type == "completed" && item.is_active()
                        }
                        
                        if (hasActiveSubscription) {
                            // 活跃 Pro 用户，显示特殊提示
                            tvPurchasedEmpty?.text = "您已是Pro用户"
                        } else {
                            // 非 Pro 用户，显示默认文案
                            tvPurchasedEmpty?.text = "暂无已兑换的工具"
                        }
                    },
                    onFailure = {
                        // 检查失败，使用默认文案
                        tvPurchasedEmpty?.text = "暂无已兑换的工具"
                    }
                )
                
            } catch (e: Exception) {
                // 忽略错误，使用默认文案
                tvPurchasedEmpty?.text = "暂无已兑换的工具"
            }
        }
    }
}

/*
 * Holds the tool catalogue, favourites, notices and purchases for the screens, loading each from
 * the shared repository in coroutines and publishing the results through LiveData. Every load or
 * refresh follows the same path: it launches in viewModelScope, calls a repository method that
 * returns a Result, then writes the new data on success or an error message or empty value on
 * failure. The init block starts four loads at once, so their results arrive in whatever order the
 * repository answers. Synchronous helpers such as searchTools and isToolPurchased read the latest
 * LiveData values and return empty or false results until the matching load has finished.
 * Purchases update the purchased list locally rather than reloading it.
 */
package com.welrotro.release.common.tools

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 工具相关ViewModel
 */
 class ToolsViewModel(application: Application) : AndroidViewModel(application) {
    
    companion object {
        private const val TAG = "ToolsViewModel"
    }
    
    /**
     * One repository instance is obtained through getInstance, and every data method in this class
     * goes through it.
     */
    private val repository = ToolsRepository.getInstance(application)
    
    // 工具列表
    private val _tools = MutableLiveData<List<Tool>>()
    fun getTools(): LiveData<List<Tool>> = _tools
    
    // 可用工具列表
    private val _availableTools = MutableLiveData<List<Tool>>()
    /**
     * Exposed as a property, unlike the other streams. It holds only tools whose isAvailable is
     * true, in reverse of the repository order.
     */
    val availableTools: LiveData<List<Tool>> = _availableTools
    
    // 用户收藏的工具ID列表
    private val _favoriteIds = MutableLiveData<Set<Int>>()
    fun getFavoriteIds(): LiveData<Set<Int>> = _favoriteIds
    
    // 公告列表
    private val _notices = MutableLiveData<List<Notice>>()
    fun getNotices(): LiveData<List<Notice>> = _notices
    
    // 已购买工具列表
    private val _purchasedTools = MutableLiveData<List<PurchasedTool>>()
    fun getPurchasedTools(): LiveData<List<PurchasedTool>> = _purchasedTools
    
    // 已购买工具ID集合，用于快速判断
    private val _purchasedToolIds = MutableLiveData<Set<Int>>()
    /**
     * Every writer of _purchasedTools also writes this set from the same data, so the two stay in
     * step. Membership checks use the set instead of scanning the list.
     */
    fun getPurchasedToolIds(): LiveData<Set<Int>> = _purchasedToolIds
    
    // 加载状态
    private val _isLoading = MutableLiveData<Boolean>()
    fun isLoading(): LiveData<Boolean> = _isLoading
    
    // 错误信息
    private val _errorMessage = MutableLiveData<String>()
    /**
     * Holds the most recent failure text. Several loaders reset it to null before starting, so
     * observers may receive null and should treat it as no error.
     */
    fun getErrorMessage(): LiveData<String> = _errorMessage
    
    // 刷新状态
    private val _isRefreshing = MutableLiveData<Boolean>()
    fun isRefreshing(): LiveData<Boolean> = _isRefreshing
    
    // 用户信息更新完成
    private val _userInfoUpdated = MutableLiveData<Boolean>()
    /**
     * Pulsed true then false after a purchase. Active observers see both values in order, so they
     * should react only to true.
     */
    fun getUserInfoUpdated(): LiveData<Boolean> = _userInfoUpdated
    
    init {
        // Each call launches its own coroutine and returns at once, so the four requests run
        // concurrently and init does not wait for any of them.
        loadTools()
        loadFavorites()
        loadNotices()
        loadPurchasedTools()
    }
    
    /**
     * 加载工具列表
     */
    fun loadTools() {
        viewModelScope.launch {
            // viewModelScope runs on the main thread, which is why these writes can assign value
            // directly instead of using postValue.
            _isLoading.value = true
            _errorMessage.value = null
            try {
                Log.d(TAG, "开始加载工具列表")
                
                val result = repository.getTools()
                if (result.isSuccess) {
                    // A success carrying a null list is treated as an empty catalogue rather than
                    // an error.
                    val toolList = result.getOrNull() ?: emptyList()
                    // Example: for a repository list [A, B, C] where only B is unavailable, _tools
                    // gets [A, B, C] and _availableTools gets [C, A].
                    _tools.value = toolList
                    // 过滤出可用的工具并反转列表
                    _availableTools.value = toolList.filter { it.isAvailable }.reversed()
                    
                    Log.d(TAG, "工具列表加载成功，共${toolList.size}个工具，其中可用工具${toolList.filter { it.isAvailable }.size}个")
                } else {
                    val error = result.exceptionOrNull()
                    val errorMsg = error?.message ?: "未知错误"
                    // On failure only the error message changes, and _tools and _availableTools
                    // keep whatever they held before.
                    _errorMessage.value = errorMsg
                    
                    Log.e(TAG, "工具列表加载失败: $errorMsg")
                }
                
            } catch (e: Exception) {
                // This catches exceptions thrown by the repository call itself, which are separate
                // from failures it wraps in a Result.
                val error = "加载工具列表异常: ${e.message}"
                _errorMessage.value = error
                Log.e(TAG, error, e)
            } finally {
                // Runs after success, failure and exception alike, so the loading flag does not
                // stay at true.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 刷新工具列表
     */
    fun refreshTools() {
        // Follows the same steps as loadTools but reports progress through _isRefreshing, so
        // observers can tell a refresh from the first load.
        viewModelScope.launch {
            _isRefreshing.value = true
            _errorMessage.value = null
            try {
                Log.d(TAG, "开始刷新工具列表")
                
                val result = repository.getTools()
                if (result.isSuccess) {
                    val toolList = result.getOrNull() ?: emptyList()
                    _tools.value = toolList
                    // 过滤出可用的工具并反转列表
                    _availableTools.value = toolList.filter { it.isAvailable }.reversed()
                    
                    Log.d(TAG, "工具列表刷新成功，共${toolList.size}个工具，其中可用工具${toolList.filter { it.isAvailable }.size}个")
                } else {
                    val error = result.exceptionOrNull()
                    val errorMsg = error?.message ?: "未知错误"
                    _errorMessage.value = errorMsg
                    
                    Log.e(TAG, "工具列表刷新失败: $errorMsg")
                }
                
            } catch (e: Exception) {
                val error = "刷新工具列表异常: ${e.message}"
                _errorMessage.value = error
                Log.e(TAG, error, e)
            } finally {
                _isRefreshing.value = false
            }
        }
    }
    
    /**
     * 加载用户收藏列表
     */
    fun loadFavorites() {
        viewModelScope.launch {
            _isRefreshing.value = true
            _errorMessage.value = null
            try {
                Log.d(TAG, "开始加载用户收藏列表")
                
                val result = repository.getUserFavorites()
                if (result.isSuccess) {
                    val favoriteList = result.getOrNull() ?: emptyList()
                    // Converting to a set drops duplicate IDs. For example, [3, 5, 3] becomes {3,
                    // 5}, so the logged count can exceed the set size.
                    _favoriteIds.value = favoriteList.toSet()
                    
                    Log.d(TAG, "用户收藏列表加载成功，共${favoriteList.size}个收藏")
                } else {
                    val error = result.exceptionOrNull()
                    val errorMsg = error?.message ?: "未知错误"
                    _errorMessage.value = errorMsg
                    
                    Log.e(TAG, "用户收藏列表加载失败: $errorMsg")
                    // On failure the favourites are cleared rather than kept, so every tool then
                    // reads as not favourited.
                    _favoriteIds.value = emptySet()
                }
                
            } catch (e: Exception) {
                val error = "加载用户收藏列表异常: ${e.message}"
                _errorMessage.value = error
                Log.e(TAG, error, e)
                _favoriteIds.value = emptySet()
            } finally {
                _isRefreshing.value = false
            }
        }
    }
    
    /**
     * 刷新用户收藏列表
     */
    fun refreshFavorites() {
        // Matches loadFavorites step for step, including clearing the set on failure.
        viewModelScope.launch {
            _isRefreshing.value = true
            _errorMessage.value = null
            try {
                Log.d(TAG, "开始刷新收藏列表")
                
                val result = repository.getUserFavorites()
                if (result.isSuccess) {
                    val favoriteList = result.getOrNull() ?: emptyList()
                    _favoriteIds.value = favoriteList.toSet()
                    
                    Log.d(TAG, "收藏列表刷新成功，共${favoriteList.size}个收藏")
                } else {
                    val error = result.exceptionOrNull()
                    val errorMsg = error?.message ?: "未知错误"
                    _errorMessage.value = errorMsg
                    
                    Log.e(TAG, "收藏列表刷新失败: $errorMsg")
                    _favoriteIds.value = emptySet()
                }
                
            } catch (e: Exception) {
                val error = "刷新收藏列表异常: ${e.message}"
                _errorMessage.value = error
                Log.e(TAG, error, e)
                _favoriteIds.value = emptySet()
            } finally {
                _isRefreshing.value = false
            }
        }
    }
    
    /**
     * 切换工具收藏状态
     */
    fun toggleFavorite(toolId: Int) {
        viewModelScope.launch {
            try {
                Log.d(TAG, "开始切换工具收藏状态，工具ID: $toolId")
                
                // The repository result is taken as the tool's favourite state after the toggle,
                // not before it.
                val result = repository.toggleFavorite(toolId)
                if (result.isSuccess) {
                    // A success with a null value counts as not favourited, so the ID is removed.
                    val isFavorited = result.getOrNull() ?: false
                    Log.d(TAG, "工具收藏状态切换成功，工具ID: $toolId, 是否收藏: $isFavorited")
                    
                    // 更新本地收藏状态 - 先获取当前状态，然后更新
                    val currentFavorites = _favoriteIds.value ?: emptySet()
                    // Example: with favourites {1, 2}, a true result for 3 gives {1, 2, 3}, and a
                    // false result for 2 gives {1}. Adding an ID that is already present, or
                    // removing one that is absent, leaves the set unchanged.
                    val newFavorites = if (isFavorited) {
                        currentFavorites + toolId
                    } else {
                        currentFavorites - toolId
                    }
                    
                    Log.d(TAG, "更新收藏状态: 旧状态=$currentFavorites, 新状态=$newFavorites")
                    // A new set is built and assigned rather than the old one being changed in
                    // place, so LiveData notifies its observers.
                    _favoriteIds.value = newFavorites
                } else {
                    val error = result.exceptionOrNull()
                    val errorMsg = error?.message ?: "未知错误"
                    // Unlike the loaders, this method does not reset _errorMessage first, and it
                    // leaves the favourite set untouched on failure.
                    _errorMessage.value = "切换收藏状态失败: $errorMsg"
                    Log.e(TAG, "切换工具收藏状态失败: $errorMsg")
                }
                
            } catch (e: Exception) {
                val error = "切换收藏状态异常: ${e.message}"
                _errorMessage.value = error
                Log.e(TAG, error, e)
            }
        }
    }
    
    /**
     * 检查工具是否已收藏
     */
    fun isToolFavorited(toolId: Int): Boolean {
        // Reads the cached set only, so it returns false while favourites are still loading or
        // after a failed load has cleared them.
        return _favoriteIds.value?.contains(toolId) == true
    }
    
    /**
     * 通过仓库检查工具收藏状态，出错时返回false
     */
    suspend fun checkToolFavoriteStatus(toolId: Int): Boolean {
        // Asks the repository directly instead of reading the cached set, so the answer does not
        // depend on loadFavorites having finished.
        return try {
            repository.isToolFavorited(toolId)
        } catch (e: Exception) {
            Log.e(TAG, "检查工具收藏状态失败: ${e.message}", e)
            false
        }
    }
    
    /**
     * 清除错误信息
     */
    fun clearErrorMessage() {
        _errorMessage.value = null
    }
    
    /**
     * 清除用户相关数据
     */
    fun clearUserData() {
        Log.d(TAG, "清除用户数据")
        // Resets only per-user state and leaves tools and notices in place. A load that is still
        // in flight can later write these values again.
        _favoriteIds.value = emptySet()
        _purchasedTools.value = emptyList()
        _purchasedToolIds.value = emptySet()
        _errorMessage.value = null
        Log.d(TAG, "用户数据清除完成")
    }
    
    /**
     * 获取当前可用的工具列表
     */
    fun getAvailableTools(): List<Tool> {
        // Filters _tools in repository order, so this list is the reverse of what availableTools
        // publishes. It is empty until the first load succeeds.
        return _tools.value?.filter { it.isAvailable } ?: emptyList()
    }
    
    /**
     * 根据分类获取工具列表
     */
    fun getToolsByCategory(category: String): List<Tool> {
        // The category match is exact and case-sensitive, unlike searchTools.
        return getAvailableTools().filter { it.category == category }
    }
    
    /**
     * 搜索工具
     */
    fun searchTools(query: String): List<Tool> {
        // A blank query, including one of only whitespace, returns every available tool without
        // filtering.
        if (query.isBlank()) {
            return getAvailableTools()
        }
        
        // Kotlin's lowercase() uses the invariant locale, and lowering both sides makes the match
        // case-insensitive. For example, the query "Edit" matches a tool named "photo editor".
        val lowercaseQuery = query.lowercase()
        // A tool is kept if the query appears as a substring of any one of its name, content or
        // category.
        return getAvailableTools().filter { tool ->
            tool.name.lowercase().contains(lowercaseQuery) ||
            tool.content.lowercase().contains(lowercaseQuery) ||
            tool.category.lowercase().contains(lowercaseQuery)
        }
    }
    
    /**
     * 加载公告列表
     */
    fun loadNotices() {
        viewModelScope.launch {
            try {
                Log.d(TAG, "开始加载公告列表")
                
                val result = repository.getNotices()
                if (result.isSuccess) {
                    val noticeList = result.getOrNull() ?: emptyList()
                    _notices.value = noticeList
                    
                    Log.d(TAG, "公告列表加载成功，共${noticeList.size}个公告")
                } else {
                    val error = result.exceptionOrNull()
                    val errorMsg = error?.message ?: "未知错误"
                    Log.e(TAG, "公告列表加载失败: $errorMsg")
                    // On failure the list is replaced with an empty one, so stale notices are not
                    // kept.
                    _notices.value = emptyList()
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "加载公告列表异常: ${e.message}", e)
                _notices.value = emptyList()
            }
        }
    }
    
    /**
     * 刷新公告列表
     */
    fun refreshNotices() {
        // This differs from loadNotices on failure because the previous notices are kept instead
        // of cleared.
        viewModelScope.launch {
            try {
                Log.d(TAG, "开始刷新公告列表")
                
                val result = repository.getNotices()
                if (result.isSuccess) {
                    val noticeList = result.getOrNull() ?: emptyList()
                    _notices.value = noticeList
                    
                    Log.d(TAG, "公告列表刷新成功，共${noticeList.size}个公告")
                } else {
                    val error = result.exceptionOrNull()
                    val errorMsg = error?.message ?: "未知错误"
                    Log.e(TAG, "公告列表刷新失败: $errorMsg")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "刷新公告列表异常: ${e.message}", e)
            }
        }
    }
    
    /**
     * 获取当前可用的公告列表
     */
    fun getAvailableNotices(): List<Notice> {
        // The isAvailable filter is applied on read, and the LiveData itself holds the unfiltered
        // notices.
        return _notices.value?.filter { it.isAvailable } ?: emptyList()
    }
    
    /**
     * 加载已购买工具列表
     */
    fun loadPurchasedTools() {
        viewModelScope.launch {
            try {
                Log.d(TAG, "开始加载已购买工具列表")
                
                val result = repository.getPurchasedTools()
                
                if (result.isSuccess) {
                    val purchasedList = result.getOrNull() ?: emptyList()
                    _purchasedTools.value = purchasedList
                    // Example: purchases for tools 4, 7 and 4 give the ID set {4, 7}.
                    _purchasedToolIds.value = purchasedList.map { it.toolId }.toSet()
                    
                    Log.d(TAG, "已购买工具列表加载成功，共${purchasedList.size}个工具")
                } else {
                    val error = result.exceptionOrNull()?.message ?: "未知错误"
                    Log.e(TAG, "已购买工具列表加载失败: $error")
                    _purchasedTools.value = emptyList()
                    _purchasedToolIds.value = emptySet()
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "加载已购买工具列表异常: ${e.message}", e)
                _purchasedTools.value = emptyList()
                _purchasedToolIds.value = emptySet()
            }
        }
    }
    
    /**
     * 刷新已购买工具列表
     */
    fun refreshPurchasedTools() {
        viewModelScope.launch {
            // Unlike loadPurchasedTools, this drives _isRefreshing and keeps the old lists on
            // failure.
            _isRefreshing.value = true
            try {
                Log.d(TAG, "开始刷新已购买工具列表")
                
                val result = repository.getPurchasedTools()
                
                if (result.isSuccess) {
                    val purchasedList = result.getOrNull() ?: emptyList()
                    _purchasedTools.value = purchasedList
                    _purchasedToolIds.value = purchasedList.map { it.toolId }.toSet()
                    
                    Log.d(TAG, "已购买工具列表刷新成功，共${purchasedList.size}个工具")
                } else {
                    val error = result.exceptionOrNull()?.message ?: "未知错误"
                    Log.e(TAG, "已购买工具列表刷新失败: $error")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "刷新已购买工具列表异常: ${e.message}", e)
            } finally {
                _isRefreshing.value = false
            }
        }
    }
    
    /**
     * 购买工具
     */
    fun purchaseTool(toolId: Int) {
        viewModelScope.launch {
            try {
                Log.d(TAG, "开始兑换工具，工具ID: $toolId")
                
                val result = repository.purchaseTool(toolId)
                
                if (result.isSuccess) {
                    val response = result.getOrNull()
                    // A purchase counts as done only when the Result succeeded and the response
                    // itself reports success. A null response falls to the failure branch with a
                    // fixed message.
                    if (response?.success == true) {
                        Log.d(TAG, "兑换工具成功: ${response.message}")
                        
                        // 更新已购买工具列表，将工具添加到已购买列表
                        val currentPurchased = _purchasedTools.value ?: emptyList()
                        // Builds a local record from the ID and the current device time instead of
                        // reloading from the repository, so its name and date may differ from what
                        // the repository later returns.
                        val newPurchasedTool = PurchasedTool(
                            toolId = toolId,
                            toolName = "工具${toolId}", // 临时名称
                            purchaseDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
                            paymentType = "points"
                        )
                        
                        // The tool is appended even if it is already listed, so the list can hold
                        // two entries for one ID while the set holds it once.
                        _purchasedTools.value = currentPurchased + newPurchasedTool
                        _purchasedToolIds.value = (_purchasedToolIds.value ?: emptySet()) + toolId
                        
                        // 刷新用户信息
                        refreshUserInfo()
                        
                        // 通知UI用户信息已更新
                        // Reset at once, as in refreshUserInfo, so an observer attached later is
                        // not told again.
                        _userInfoUpdated.value = true
                        _userInfoUpdated.value = false
                    } else {
                        val errorMsg = response?.message ?: "兑换失败"
                        // A failure reported inside a successful Result uses the response's own
                        // message, without the prefix added in the branch below.
                        _errorMessage.value = errorMsg
                        Log.e(TAG, "兑换工具失败: $errorMsg")
                    }
                } else {
                    val error = result.exceptionOrNull()
                    val errorMsg = error?.message ?: "未知错误"
                    _errorMessage.value = "兑换失败: $errorMsg"
                    Log.e(TAG, "兑换工具失败: $errorMsg")
                }
                
            } catch (e: Exception) {
                val error = "兑换工具异常: ${e.message}"
                _errorMessage.value = error
                Log.e(TAG, error, e)
            }
        }
    }
    
    /**
     * 检查工具是否已购买
     */
    fun isToolPurchased(toolId: Int): Boolean {
        // Reads the cached ID set, so it returns false until loadPurchasedTools or purchaseTool
        // has filled it.
        return _purchasedToolIds.value?.contains(toolId) == true
    }
    
    /**
     * 执行工具购买操作（异步，供外部调用）
     * 
     * @param toolId 工具ID
     * @return 支付响应，包含购买结果
     */
    suspend fun executePurchaseTool(toolId: Int): Result<PaymentResponse> {
        // Returns the raw repository Result and updates none of this class's LiveData, so a caller
        // must refresh the purchases itself to see the change.
        return repository.purchaseTool(toolId)
    }
    
    /**
     * 兑换成功后通知界面刷新用户信息
     */
    private fun refreshUserInfo() {
        // Loads nothing itself and only pulses _userInfoUpdated from true to false inside a new
        // coroutine.
        viewModelScope.launch {
            try {
                Log.d(TAG, "兑换成功后刷新用户信息")
                
                // 标记用户信息需要刷新
                _userInfoUpdated.value = true
                
                // 重置状态，避免重复触发
                _userInfoUpdated.value = false
                
            } catch (e: Exception) {
                Log.e(TAG, "刷新用户信息失败: ${e.message}", e)
            }
        }
    }
}

/*
 * Drives the community tab: it inflates the layout, runs a search box that opens from an icon and
 * closes on any tap outside it, shows the user's avatar, and opens the account center when the
 * avatar is tapped. The avatar is drawn first from stored user info and then from a fresh profile
 * request. currentAvatarUrl and isAvatarLoaded are shared by loadUserAvatar, checkAvatarUpdate and
 * onDestroyView. They prevent repeat image loads, and they make later resumes re-check the profile
 * only after the first load pass has set the flag.
 */
package com.welrotro.release.ui.community

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.welrotro.release.R
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.common.token.UserPreferences

import kotlinx.coroutines.launch

class CommunityFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var searchEditText: EditText
    private lateinit var searchIcon: ImageView
    private var flCommunityContent: FrameLayout? = null
    private lateinit var ivCommunityAvatar: ImageView

    /**
     * Holds the last URL handed to updateAvatar, so an unchanged URL skips a new Glide request. If
     * the stored URL is null it equals the initial null, so updateAvatar is not called and the
     * layout's own image stays.
     */
    private var currentAvatarUrl: String? = null
    /**
     * Set once the first load pass ends or fails. It blocks a second loadUserAvatar run and
     * enables the refresh in checkAvatarUpdate.
     */
    private var isAvatarLoaded = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_community, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // setupAvatar must run before setupAvatarClickListener, because the listener reads the
        // lateinit ivCommunityAvatar, which is assigned only in setupAvatar.
        super.onViewCreated(view, savedInstanceState)

        // 初始化搜索相关组件
        setupSearchFunctionality(view)

        // 设置全局触摸监听
        setupTouchHandler(view)

        // 设置用户头像
        setupAvatar(view)

        // 设置头像点击事件
        setupAvatarClickListener()

        // 设置状态栏样式
        WindowCompat.getInsetsController(requireActivity().window, view).isAppearanceLightStatusBars = true
        // Pads the root by the system bar insets so content clears the status and navigation bars.
        // Returning the insets unchanged lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    /**
     * 设置搜索功能
     */
    private fun setupSearchFunctionality(view: View) {
        // 初始化搜索组件
        searchEditText = view.findViewById(R.id.community_searchEditText)
        searchIcon = view.findViewById(R.id.iv_community_search)

        // 初始化时隐藏 EditText
        searchEditText.visibility = View.GONE

        // 点击搜索图标展开
        searchIcon.setOnClickListener {
            showSearchBox()
        }
    }

    /**
     * 显示搜索框
     */
    private fun showSearchBox() {
        searchEditText.visibility = View.VISIBLE
        searchIcon.visibility = View.GONE
        // Focus is requested before showSoftInput because the input method opens for the focused
        // view, and SHOW_IMPLICIT is only a hint to it.
        searchEditText.requestFocus()
        // 弹出键盘
        val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * 隐藏搜索框
     */
    private fun hideSearchBox() {
        searchEditText.visibility = View.GONE
        searchIcon.visibility = View.VISIBLE
        // 隐藏键盘
        val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token is taken while the field is still attached. The text is cleared so a
        // reopened box starts empty.
        imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)
        // 清空输入
        searchEditText.text.clear()
    }

    /**
     * 设置触摸事件监听
     * 点击外部区域关闭搜索框
     */
    private fun setupTouchHandler(view: View) {
        swipeRefreshLayout = view.findViewById(R.id.community_swipeRefreshLayout)
        
        // 在 SwipeRefreshLayout 上设置触摸监听
        swipeRefreshLayout.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Only a press (ACTION_DOWN) is checked, and only while the box is open. The
                // isInitialized guard keeps a touch from throwing if the field was never bound.
                if (::searchEditText.isInitialized && searchEditText.visibility == View.VISIBLE) {
                    // 获取触摸位置
                    val x = event.rawX.toInt()
                    val y = event.rawY.toInt()

                    // 获取 EditText 的位置
                    val location = IntArray(2)
                    searchEditText.getLocationOnScreen(location)
                    val editTextLeft = location[0]
                    val editTextTop = location[1]
                    val editTextRight = editTextLeft + searchEditText.width
                    val editTextBottom = editTextTop + searchEditText.height

                    // 检查触摸点是否在 EditText 外部
                    if (x < editTextLeft || x > editTextRight || y < editTextTop || y > editTextBottom) {
                        hideSearchBox()
                    }
                }
            }
            // Returning false lets SwipeRefreshLayout still handle the touch, so scrolling and
            // pull-to-refresh keep working while the box closes.
            false // 返回 false，不消费该事件
        }
    }

    /**
     * 设置用户头像
     */
    private fun setupAvatar(view: View) {
        ivCommunityAvatar = view.findViewById(R.id.iv_community_avatar)
        loadUserAvatar()
    }

    /**
     * 加载用户头像
     */
    private fun loadUserAvatar() {
        // 检查是否已经加载过，避免重复加载
        if (isAvatarLoaded) {
            return
        }

        val authManager = AuthManager.getInstance(requireContext())

        // 使用协程执行异步操作
        // Bound to the view, so a load still running when the view is destroyed cannot mark the
        // next view's avatar as loaded.
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in two phases: the stored user info gives a quick first image, then the profile
            // request replaces it if the URL differs.
            try {
                // 获取用户信息
                val userInfo = authManager.getUserInfo()
                userInfo?.let { user ->
                    val avatarUrl = user.avatar_url
                    // The URL is recorded only after updateAvatar, so a matching URL later in the
                    // same pass causes no second load.
                    if (avatarUrl != currentAvatarUrl) {
                        updateAvatar(avatarUrl)
                        currentAvatarUrl = avatarUrl
                    }
                }

                // 异步获取最新的用户信息
                val token = authManager.getAccessToken()
                // With no access token the profile request is skipped and the stored avatar
                // stands.
                token?.let {
                    val loginRepository = LoginRepository(requireContext())
                    val result = loginRepository.getUserProfile()
                    result.getOrNull()?.let { profile ->
                        val newAvatarUrl = profile.avatar_url
                        // Local storage is rewritten only when the avatar URL changed, not on
                        // every successful fetch.
                        if (newAvatarUrl != currentAvatarUrl) {
                            // 更新本地存储
                            authManager.updateUserInfo(profile)
                            updateAvatar(newAvatarUrl)
                            currentAvatarUrl = newAvatarUrl
                        }
                    }
                }

                // 标记已加载
                isAvatarLoaded = true
            } catch (e: Exception) {
                // 出错时加载默认头像
                if (!isAvatarLoaded) {
                    // The flag is set only at the end of the try block, so a failed profile
                    // request also lands here. The default image then replaces any avatar drawn
                    // from stored info in the first phase.
                    loadDefaultAvatar()
                    isAvatarLoaded = true
                }
            }
        }
    }

    /**
     * 更新头像显示
     */
    private fun updateAvatar(avatarUrl: String?) {
        // A null or empty URL shows the default image instead of handing Glide nothing to load.
        if (!avatarUrl.isNullOrEmpty()) {
            // 使用Glide加载网络头像
            try {
                // Glide.with(this) ties the request to the fragment's lifecycle. Memory caching
                // stays on, and DiskCacheStrategy.ALL keeps both the source and the cropped result
                // on disk for later loads.
                Glide.with(this)
                    .load(avatarUrl)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .circleCrop() // 圆形裁剪
                    .into(ivCommunityAvatar)
            } catch (e: Exception) {
                loadDefaultAvatar()
            }
        } else {
            loadDefaultAvatar()
        }
    }

    /**
     * 加载默认头像
     */
    private fun loadDefaultAvatar() {
        try {
            // Loads a bundled drawable with the same circular crop, so the fallback looks like a
            // real avatar.
            Glide.with(this)
                .load(R.drawable.no_images)
                .centerCrop()
                .circleCrop()
                .into(ivCommunityAvatar)
        } catch (e: Exception) {
            // Glide失败时不处理
        }
    }

    /**
     * 生命周期回调 - 恢复时检查头像是否需要更新
     */
    override fun onResume() {
        super.onResume()
        // 当Fragment重新可见时，检查头像是否有变化
        checkAvatarUpdate()
    }

    /**
     * 检查头像是否需要更新
     */
    private fun checkAvatarUpdate() {
        // Skipped until the first pass has finished, so it never runs alongside loadUserAvatar's
        // own profile request.
        if (isAvatarLoaded) {
            val authManager = AuthManager.getInstance(requireContext())

            // 使用协程异步检查头像更新
            lifecycleScope.launch {
                try {
                    val token = authManager.getAccessToken()
                    token?.let {
                        // Uses the same compare, store and redraw steps as the second phase of
                        // loadUserAvatar.
                        val result = LoginRepository(requireContext()).getUserProfile()
                        result.getOrNull()?.let { profile ->
                            val newAvatarUrl = profile.avatar_url
                            if (newAvatarUrl != currentAvatarUrl) {
                                // 更新本地存储
                                authManager.updateUserInfo(profile)
                                updateAvatar(newAvatarUrl)
                                currentAvatarUrl = newAvatarUrl
                            }
                        }
                    }
                } catch (e: Exception) {
                    // 仅记录警告
                    Log.w("CommunityFragment", "检查头像更新失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 设置头像点击事件
     */
    private fun setupAvatarClickListener() {
        ivCommunityAvatar.setOnClickListener {
            checkLoginAndNavigateToAccountCenter()
        }
    }

    /**
     * 检查登录状态并导航到账户中心
     */
    private fun checkLoginAndNavigateToAccountCenter() {
        // 使用协程检查登录状态
        lifecycleScope.launch {
            try {
                val authManager = AuthManager.getInstance(requireContext())

                // 检查偏好设置中的登录状态
                val loggedInFromDataStore = UserPreferences.getIsLoggedInSync(requireContext())

                // 检查是否有访问令牌
                val accessToken = authManager.getAccessToken()
                val hasValidToken = accessToken != null

                // 检查用户是否已登录
                val isUserLoggedIn = authManager.isLoggedIn()

                Log.d("CommunityFragment", "登录状态检查:")
                Log.d("CommunityFragment", "loggedInFlag: $loggedInFromDataStore")
                Log.d("CommunityFragment", "hasToken: $hasValidToken")
                Log.d("CommunityFragment", "isLoggedIn: $isUserLoggedIn")

                // 任一登录标记成立即认为用户已登录
                val isLoggedIn = loggedInFromDataStore || isUserLoggedIn

                Log.d("CommunityFragment", "shouldAllowAccess: $isLoggedIn")

                // For example, a preference flag of false with isLoggedIn() true still opens the
                // account center. The token check is logged but does not affect this branch.
                if (isLoggedIn) {
                    // 用户已登录，导航到账户中心
                    Log.d("CommunityFragment", "用户已登录，跳转到账户中心")
                    val intent = Intent(requireContext(), CommunityAccountCenterActivity::class.java)
                    startActivity(intent)
                } else {
                    // 用户未登录，显示提示
                    Log.d("CommunityFragment", "用户未登录，显示提示")
                    Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("CommunityFragment", "检查登录状态失败: ${e.message}", e)
                // Any failure while checking is treated as not logged in and shows the same
                // prompt.
                Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 生命周期回调 - 销毁视图时重置状态
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 重置状态
        isAvatarLoaded = false
        currentAvatarUrl = null
    }

    private fun loadFragment(fragmentName: String) {}

}

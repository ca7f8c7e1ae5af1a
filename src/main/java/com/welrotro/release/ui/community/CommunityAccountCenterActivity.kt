/*
 * Shows the signed-in user's points and last check-in date, a daily check-in button,
 * pull-to-refresh, and links to the purchase-history and settings screens. onCreate wires views
 * and listeners, then loads user info, and onResume loads it again each time the screen returns.
 * Each load fetches the profile from loginRepository, writes it into the authManager cache, and
 * then renders it through updatePointsDisplay and updateCheckinStatus. updatePointsDisplay reads
 * the check-in date from that cache, so the cache must be written before it is called. All network
 * work runs in lifecycleScope coroutines, so it is cancelled when the activity is destroyed.
 */
package com.welrotro.release.ui.community

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welrotro.release.R
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.systems.SetActivity
import com.welrotro.release.systems.payapi.BuyHistoryPointActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

class CommunityAccountCenterActivity : AppCompatActivity() {
    private lateinit var loginRepository: LoginRepository
    private lateinit var authManager: AuthManager
    private lateinit var tvPointsDate: TextView
    /**
     * The check-in control, held as a TextView. Its text and isEnabled together are the only
     * on-screen check-in state, and every branch below sets both.
     */
    private lateinit var ivCheck: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * initViews must run before the setup calls below, because setupCheckinClickListener reads the
     * lateinit ivCheck. Calling them in the other order would throw
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_account_center)

        initViews()

        // 沉浸式状态栏
        setupStatusBar()

        // 设置返回按钮
        setupBackButton()

        // 设置"了解更多"文字的下划线
        setupKnowMoreText()

        // 设置"积分明细"点击功能
        setupPointsDetailsClickListener()

        // 设置"设置"点击功能
        setupSetClickListener()

        // 设置签到按钮点击功能
        setupCheckinClickListener()

        // 加载用户信息
        loadUserInfo()
    }

    /**
     * On first start this follows onCreate's own loadUserInfo, so two fetches can be in flight at
     * once. Each writes the same views, and whichever finishes last decides what is shown.
     */
    override fun onResume() {
        super.onResume()
        // 每次页面可见时重新加载用户信息，确保显示最新数据
        if (::loginRepository.isInitialized) {
            loadUserInfo()
        }
    }

    private fun setupStatusBar() {
        // 让内容延伸到状态栏区域
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 设置状态栏图标为深色
        val rootView = findViewById<android.view.View>(R.id.rootLayout)
        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        // Light status-bar appearance makes the system draw dark icons, which stay readable on the
        // light content now drawn behind the bar.
        windowInsetsController.isAppearanceLightStatusBars = true

        // 处理窗口插值，为内容添加系统栏padding避免被遮挡
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 为整个根布局添加padding，避免被状态栏遮挡
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            // Returning the insets unconsumed lets child views still receive them after the root
            // has been padded.
            insets
        }
    }

    private fun setupBackButton() {
        // 设置返回按钮功能
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun setupKnowMoreText() {
        val tvKnowMore = findViewById<TextView>(R.id.tv_community_account_center_know_more)
        // 确保下划线样式正确显示
        tvKnowMore.paintFlags = tvKnowMore.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
    }

    private fun setupPointsDetailsClickListener() {
        // 设置"积分明细"点击功能
        findViewById<LinearLayout>(R.id.ll_community_account_center_points_details)
            .setOnClickListener {
                // 跳转到购买历史页面
                val intent = Intent(this, BuyHistoryPointActivity::class.java)
                startActivity(intent)
            }
    }

    private fun setupSetClickListener() {
        // 设置"设置"点击功能
        findViewById<LinearLayout>(R.id.ll_community_account_center_set)
            .setOnClickListener {
                // 跳转到设置页面
                val intent = Intent(this, SetActivity::class.java)
                startActivity(intent)
            }
    }

    private fun initViews() {
        // These two must exist before any coroutine below runs, since every load and check-in path
        // calls them.
        loginRepository = LoginRepository(this)
        authManager = AuthManager.getInstance(this)

        // 获取积分日期文本视图
        tvPointsDate = findViewById(R.id.tv_community_account_center_points_date)

        // 获取签到按钮
        ivCheck = findViewById(R.id.iv_community_account_center_check)

        // 获取下拉刷新视图
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        // 设置下拉刷新
        setupSwipeRefresh()
    }

    /**
     * The spinner this starts is cleared only in refreshPointsInfo's finally block.
     */
    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            // 下拉刷新时只刷新积分信息，不重复加载所有用户信息
            refreshPointsInfo()
        }
    }

    private fun setupCheckinClickListener() {
        // 设置签到按钮点击功能
        ivCheck.setOnClickListener {
            performCheckin()
        }
    }

    /**
     * 执行签到
     */
    private fun performCheckin() {
        // If the user is not logged in, this returns without any feedback and leaves the button as
        // it was.
        lifecycleScope.launch {
            try {
                // 检查用户登录状态
                if (!authManager.isLoggedIn()) {
                    return@launch
                }

                // 显示签到中状态
                ivCheck.text = "签到中..."
                // Disabling the button while the request runs stops a second tap from sending a
                // duplicate check-in.
                ivCheck.isEnabled = false

                val checkinResult = loginRepository.checkin()

                if (checkinResult.isSuccess) {
                    // The !! relies on a successful Result always carrying a non-null response.
                    val checkinResponse = checkinResult.getOrNull()!!

                    // 更新签到状态为已签到
                    ivCheck.text = "今日已签到"
                    ivCheck.isEnabled = false

                    // 获取当前用户信息并更新
                    authManager.getUserInfoSync()?.let { currentUser ->
                        val updatedUser = currentUser.copy(
                            points = checkinResponse.total_points,
                            last_checkin = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
                        )
                        authManager.updateUserInfo(updatedUser)
                    }
                    // 更新积分显示 (after the cache, which gives the label its check-in date)
                    updatePointsDisplay(checkinResponse.total_points)
                } else {
                    // Failures are told apart only by substrings of the error message. An "already
                    // checked in" message is treated like a success for the button, and a full
                    // reload then syncs the points.
                    val errorMessage = checkinResult.exceptionOrNull()?.message ?: "签到失败"
                    when {
                        errorMessage.contains("今天已经签到过了") || errorMessage.contains("今日已签到") -> {
                            // 今日已签到，更新按钮状态
                            ivCheck.text = "今日已签到"
                            ivCheck.isEnabled = false
                            // 重新加载用户信息以确保状态正确
                            loadUserInfo()
                        }
                        else -> {
                            // 其他错误，恢复原状态
                            updateCheckinStatus(authManager.getUserInfoSync()?.last_checkin)
                        }
                    }
                }

            } catch (e: Exception) {
                // A thrown exception is handled exactly like a failed Result above, using the same
                // message matching.
                val errorMessage = e.message ?: "签到失败"
                when {
                    errorMessage.contains("今天已经签到过了") || errorMessage.contains("今日已签到") -> {
                        // 今日已签到，更新按钮状态
                        ivCheck.text = "今日已签到"
                        ivCheck.isEnabled = false
                        // 重新加载用户信息以确保状态正确
                        loadUserInfo()
                    }
                    else -> {
                        // 其他错误，恢复原状态
                        updateCheckinStatus(authManager.getUserInfoSync()?.last_checkin)
                    }
                }
            }
        }
    }

    /**
     * 刷新积分信息（下拉刷新时使用）
     */
    private fun refreshPointsInfo() {
        // Unlike loadUserInfo, a failed fetch here has no cache fallback, so the screen keeps its
        // current values.
        lifecycleScope.launch {
            try {
                // 检查用户是否已登录
                if (!authManager.isLoggedIn()) {
                    Log.d("CommunityAccountCenterActivity", "用户未登录，无法刷新")
                    // return@launch is inside the try, so the finally block still stops the
                    // refresh spinner.
                    return@launch
                }

                Log.d("CommunityAccountCenterActivity", "=== 下拉刷新积分信息 ===")

                // 只从服务器刷新用户信息，获取最新积分
                val userInfoResult = loginRepository.getUserProfile()

                if (userInfoResult.isSuccess) {
                    val freshUserInfo = userInfoResult.getOrNull()!!
                    Log.d("CommunityAccountCenterActivity", "刷新获取用户信息成功")
                    Log.d("CommunityAccountCenterActivity", "用户积分: ${freshUserInfo.points}")
                    Log.d("CommunityAccountCenterActivity", "最后签到: ${freshUserInfo.last_checkin}")

                    // 更新本地缓存
                    authManager.updateUserInfo(freshUserInfo)

                    // 更新积分显示
                    updatePointsDisplay(freshUserInfo.points)

                    // 更新签到状态
                    updateCheckinStatus(freshUserInfo.last_checkin)
                } else {
                    Log.d("CommunityAccountCenterActivity", "刷新获取用户信息失败")
                }
            } catch (e: Exception) {
                Log.e("CommunityAccountCenterActivity", "刷新积分信息异常: ${e.message}", e)
            } finally {
                // 停止下拉刷新动画
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    private fun loadUserInfo() {
        // The server profile is preferred. Only a failed Result falls back to the cache. A thrown
        // exception is just logged, and the views keep whatever they showed before.
        lifecycleScope.launch {
            try {
                // 检查用户是否已登录
                if (!authManager.isLoggedIn()) {
                    Log.d("CommunityAccountCenterActivity", "用户未登录")
                    return@launch
                }

                Log.d("CommunityAccountCenterActivity", "=== 开始加载用户信息 ===")

                // 首先尝试从服务器获取最新的用户信息
                val userInfoResult = loginRepository.getUserProfile()

                if (userInfoResult.isSuccess) {
                    val freshUserInfo = userInfoResult.getOrNull()!!
                    Log.d("CommunityAccountCenterActivity", "从服务器获取用户信息成功")
                    Log.d("CommunityAccountCenterActivity", "用户积分: ${freshUserInfo.points}")
                    Log.d("CommunityAccountCenterActivity", "最后签到: ${freshUserInfo.last_checkin}")

                    // 更新本地缓存的用户信息
                    authManager.updateUserInfo(freshUserInfo)

                    // 更新积分显示
                    updatePointsDisplay(freshUserInfo.points)

                    // 更新签到状态
                    updateCheckinStatus(freshUserInfo.last_checkin)

                } else {
                    Log.d("CommunityAccountCenterActivity", "从服务器获取用户信息失败，使用本地缓存")

                    // 如果服务器获取失败，使用本地缓存的用户信息
                    val cachedUserInfo = authManager.getUserInfo()

                    if (cachedUserInfo != null) {
                        Log.d("CommunityAccountCenterActivity", "使用本地缓存用户信息")
                        Log.d("CommunityAccountCenterActivity", "本地积分: ${cachedUserInfo.points}")
                        Log.d("CommunityAccountCenterActivity", "本地最后签到: ${cachedUserInfo.last_checkin}")

                        // 更新积分显示
                        updatePointsDisplay(cachedUserInfo.points)

                        // 更新签到状态
                        updateCheckinStatus(cachedUserInfo.last_checkin)
                    } else {
                        Log.d("CommunityAccountCenterActivity", "本地也没有用户信息")
                    }
                }

            } catch (e: Exception) {
                Log.e("CommunityAccountCenterActivity", "加载用户信息异常: ${e.message}", e)
            }
        }
    }

    /**
     * 更新积分显示
     */
    private fun updatePointsDisplay(points: Int) {
        // The "last check-in" half of the label comes from the cached user, not from the caller,
        // so callers must update the cache first for the label to match the points.
        val lastCheckin = authManager.getUserInfoSync()?.last_checkin
        // Example: with 120 points and a cached check-in date, the label reads "拼命果: 120 | 最后签到:
        // <that date>". With no cached user or date, it reads "拼命果: 120 | 还未签到".
        val displayText = if (lastCheckin != null) "最后签到: $lastCheckin" else "还未签到"
        tvPointsDate.text = "拼命果: $points | $displayText"
    }

    /**
     * 更新签到状态
     */
    private fun updateCheckinStatus(lastCheckin: String?) {
        // Fresh formatter instances are created on each call.
        val todayLocal = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
        // The UTC date is only logged to help debug time-zone differences. The decision below uses
        // todayLocal alone.
        val todayUTC = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).time)

        Log.d("CommunityAccountCenterActivity", "=== 更新签到状态 ===")
        Log.d("CommunityAccountCenterActivity", "最后签到日期: $lastCheckin")
        Log.d("CommunityAccountCenterActivity", "今天日期(本地): $todayLocal")
        Log.d("CommunityAccountCenterActivity", "今天日期(UTC): $todayUTC")

        // 处理日期格式：如果包含时间部分，只取日期部分进行比较
        val lastCheckinDate = lastCheckin?.let {
            try {
                // 如果包含时间部分，只取日期部分
                if (it.contains(" ")) {
                    val datePart = it.split(" ")[0]
                    Log.d("CommunityAccountCenterActivity", "提取日期部分: $datePart")
                    datePart
                } else {
                    Log.d("CommunityAccountCenterActivity", "日期格式无需处理: $it")
                    it
                }
            } catch (e: Exception) {
                Log.e("CommunityAccountCenterActivity", "日期处理异常: ${e.message}", e)
                it
            }
        }

        Log.d("CommunityAccountCenterActivity", "处理后的签到日期: $lastCheckinDate")
        Log.d("CommunityAccountCenterActivity", "日期比较: '$lastCheckinDate' == '$todayLocal' ? ${lastCheckinDate == todayLocal}")

        // 检查是否今天已经签到（使用本地时间比较）
        if (lastCheckinDate == todayLocal) {
            ivCheck.text = "今日已签到"
            ivCheck.isEnabled = false
            Log.d("CommunityAccountCenterActivity", "✅ 设置按钮为: 今日已签到")
        } else {
            ivCheck.text = "签到"
            ivCheck.isEnabled = true
            Log.d("CommunityAccountCenterActivity", "❌ 设置按钮为: 签到")
        }
        Log.d("CommunityAccountCenterActivity", "=== 更新签到状态结束 ===")
    }
}

/*
 * Runs the membership purchase screen, where each path ends in one check that rewrites the
 * tv_go_to_choose label. onCreate wires the back, plan, history and help buttons and
 * pull-to-refresh, and the same check also runs on every resume and every pull. The check runs on
 * lifecycleScope: it reads the login state, loads the subscription history on the IO dispatcher,
 * and picks the first completed, active record to build the label. Its finally block always stops
 * the refresh spinner, so swipeRefreshLayout must be assigned before the first check starts.
 */
package com.welrotro.release.systems

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrotro.release.R
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.systems.payapi.BuyHistorySubscribeActivity
import com.welrotro.release.systems.payapi.SubscribeBottomSheet
import com.welrotro.release.systems.payapi.SubscriptionHistoryService
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PayActivity : AppCompatActivity() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        setupStatusBar()
        setupBackButton()
        setupPayGoButton()
        setupBuyHistoryButton()
        setupBuyQuestionButton()
        // This must run before the check below, because the check's finally block reads the
        // lateinit swipeRefreshLayout, and reading it unassigned throws.
        setupSwipeRefresh()
        // 初次进入时检查会员状态并更新文本
        checkSubscriptionStatusAndUpdateText()
    }

    /**
     * On first launch onResume follows onCreate, so two checks can be in flight at once; each one
     * only overwrites the label, so the run that finishes last decides the text.
     */
    override fun onResume() {
        super.onResume()
        // 返回页面时刷新会员状态
        checkSubscriptionStatusAndUpdateText()
    }

    /**
     * Draws the content behind the system bars and sets dark status-bar icons. Then it pads
     * rootLayout by the system-bar insets so the controls stay out from under the bars.
     */
    private fun setupStatusBar() {
        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Set status bar appearance (dark icons on light background)
        val rootLayout = findViewById<View>(R.id.rootLayout)
        WindowCompat.getInsetsController(window, rootLayout).isAppearanceLightStatusBars = true

        // Apply padding for system bars
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With a 24px status bar and a 48px navigation bar, this gives a top padding of 24 and
            // a bottom padding of 48.
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            // Returning the insets unchanged passes them on, so child views still receive them.
            insets
        }
    }

    private fun setupBackButton() {
        findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun setupPayGoButton() {
        findViewById<View>(R.id.ll_pay_go).setOnClickListener {
            showSubscribeBottomSheet()
        }
    }

    private fun setupBuyHistoryButton() {
        findViewById<View>(R.id.iv_buy_history).setOnClickListener {
            // 跳转到BuyHistorySubscribeActivity
            val intent = Intent(this, BuyHistorySubscribeActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setupBuyQuestionButton() {
        findViewById<View>(R.id.iv_buy_question).setOnClickListener {
            showGeneralPayBottomSheet()
        }
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            // 下拉刷新时检查会员状态
            checkSubscriptionStatusAndUpdateText()
        }
    }

    private fun showSubscribeBottomSheet() {
        val bottomSheet = SubscribeBottomSheet.newInstance()
        // Each tap creates a fresh sheet instance, shown under this fragment-manager tag.
        bottomSheet.show(supportFragmentManager, "SubscribeBottomSheet")
    }

    private fun showGeneralPayBottomSheet() {
        val bottomSheet = BottomSheetDialog(this)
        // A new dialog is inflated on every tap, and no click handlers are attached to its content
        // here.
        val view = layoutInflater.inflate(R.layout.general_pay_bottomsheet, null)
        bottomSheet.setContentView(view)
        bottomSheet.show()
    }

    /**
     * Sets the label to one of four texts: a login prompt, days remaining, a plan period, or the
     * default "choose a plan" text. Exceptions from the auth or network calls fall through to the
     * default text.
     */
    private fun checkSubscriptionStatusAndUpdateText() {
        lifecycleScope.launch {
            try {
                // 首先检查用户是否已登录
                val authManager = AuthManager.getInstance(this@PayActivity)
                val isLoggedIn = authManager.isLoggedIn()
                
                if (!isLoggedIn) {
                    // 用户未登录，显示"请登录"
                    findViewById<TextView>(R.id.tv_go_to_choose).text = "请登录"
                    // Returning here still runs the finally block, so a pull-to-refresh by a
                    // logged-out user also stops spinning.
                    return@launch
                }
                
                // 用户已登录，获取订阅历史
                val service = SubscriptionHistoryService()
                val result = withContext(Dispatchers.IO) {
                    service.getSubscriptionHistory()
                }

                result.onSuccess { subscriptions ->
                    // 找到第一个completed且is_active为true的订阅
                    val activeSubscription = subscriptions.firstOrNull { subscription ->
                        subscription.record_type == "completed" && subscription.is_active()
                    }

                    if (activeSubscription != null) {
                        // 有活跃订阅，显示到期信息
                        val daysRemaining = activeSubscription.days_remaining
                        val planType = activeSubscription.plan_type
                        val planTypeDisplay = when (planType) {
                            "monthly" -> "月"
                            "halfyearly" -> "半年"
                            "yearly" -> "年"
                            "lifetime" -> "永久"
                            else -> "月"
                        }

                        if (daysRemaining != null) {
                            // 显示"订阅中" + 天数（如果有）
                            findViewById<TextView>(R.id.tv_go_to_choose).text = "订阅中${daysRemaining}天"
                        } else {
                            // 显示"订阅中" + 具体时间（如果没有天数）
                            findViewById<TextView>(R.id.tv_go_to_choose).text = "订阅中${planTypeDisplay}期"
                        }
                    } else {
                        // 没有活跃订阅，显示默认文本
                        findViewById<TextView>(R.id.tv_go_to_choose).text = "选择您的计划"
                    }
                }

                // A failed Result is handled the same way as no active subscription.
                result.onFailure { error ->
                    // API错误，显示默认文本
                    findViewById<TextView>(R.id.tv_go_to_choose).text = "选择您的计划"
                }

            } catch (e: Exception) {
                // 异常错误，显示默认文本
                findViewById<TextView>(R.id.tv_go_to_choose).text = "选择您的计划"
            } finally {
                // 停止下拉刷新动画
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }
}

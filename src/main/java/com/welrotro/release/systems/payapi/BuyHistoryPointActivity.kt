/*
 * Shows a scrollable points-history list with pull-to-refresh and an empty-state text. onCreate
 * sets up edge-to-edge insets, wires the views and then starts the first load. Each load fetches
 * on the IO dispatcher and returns to the main thread to fill the adapter and choose between the
 * list and the empty text. The refresh spinner is cleared at the end of every load, whether it
 * succeeds or fails.
 */
package com.welrotro.release.systems.payapi

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrotro.release.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BuyHistoryPointActivity : AppCompatActivity() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PointsHistoryAdapter
    private lateinit var pointsHistoryService: PointsHistoryService
    private lateinit var tvNoPoints: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_history_point)

        setupStatusBar()
        setupViews()
        // Must come after setupViews, because the load reads the adapter, the service and the
        // views, which are all lateinit; reversing the order would throw when they are first
        // accessed.
        loadPointsHistory()
    }

    private fun setupStatusBar() {
        // Content now draws behind the system bars, so the insets listener below must pad the root
        // or the toolbar would sit under the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val rootView = findViewById<android.view.View>(R.id.rootLayout)

        WindowCompat.getInsetsController(window, rootView).apply {
            isAppearanceLightStatusBars = true  // 暗色图标
        }

        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Replaces any padding the layout gave rootLayout with the bar sizes, e.g. a 63px
            // status bar and a 126px navigation bar become top 63 and bottom 126.
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            // Returned unconsumed so child views still receive the same insets.
            insets
        }
    }

    private fun setupViews() {
        // 初始化 RecyclerView
        recyclerView = findViewById(R.id.rc_history_pointRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = PointsHistoryAdapter()
        recyclerView.adapter = adapter

        // 初始化 Service
        pointsHistoryService = PointsHistoryService()

        // 初始化空数据提示视图
        tvNoPoints = findViewById(R.id.tv_no_points)

        // 设置下拉刷新
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        // The pull gesture itself shows the spinner; the finally block in loadPointsHistory hides
        // it again.
        swipeRefreshLayout.setOnRefreshListener {
            loadPointsHistory()
        }

        findViewById<android.view.View>(R.id.iv_history_back).setOnClickListener {
            finish()
        }

        // 问号按钮
        findViewById<android.view.View>(R.id.iv_history_question).setOnClickListener {
        }
    }

    private fun loadPointsHistory() {
        // Tied to the activity lifecycle, so a load still running at destroy is cancelled and
        // touches no view; each pull-to-refresh starts another load.
        lifecycleScope.launch {
            try {
                // The fetch runs off the main thread; the code after it resumes on
                // lifecycleScope's main dispatcher, so touching views there is allowed.
                val result = withContext(Dispatchers.IO) {
                    pointsHistoryService.getPointsHistory()
                }

                // A failure returned inside the result takes onFailure, which also switches to the
                // empty text; an exception thrown by the fetch goes to the catch blocks instead.
                result.fold(
                    onSuccess = { items ->
                        adapter.updateHistoryItems(items)

                        // 根据数据是否为空切换显示
                        if (items.isEmpty()) {
                            tvNoPoints.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            tvNoPoints.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    },
                    onFailure = { e ->
                        Toast.makeText(
                            this@BuyHistoryPointActivity,
                            "获取积分历史失败: ${e.message}",
                            Toast.LENGTH_SHORT
                        ).show()

                        // 获取失败时也显示空数据提示
                        tvNoPoints.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                )
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this clause the general catch
                // below would swallow the cancellation and show a toast.
                throw e // the screen is gone: no toast
            } catch (e: Exception) {
                // Unlike onFailure, this leaves visibility unchanged, so items from an earlier
                // successful load stay on screen.
                Toast.makeText(
                    this@BuyHistoryPointActivity,
                    "获取积分历史失败: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // 确保加载动画结束
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

}

/*
 * Shows the user's subscription history in a list, or a "no subscription" label when the list is
 * empty or the fetch fails. onCreate sets up the window, finds the views, gives the list an empty
 * adapter and then starts the first load, and the load needs all of these already assigned. Every
 * load, whether from startup, pull-to-refresh or an adapter row callback, runs the fetch on the IO
 * dispatcher. It then installs a new adapter built from the returned list.
 */
package com.welrotro.release.systems.payapi

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrotro.release.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BuyHistorySubscribeActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SubscriptionHistoryAdapter
    /**
     * getSubscriptionHistory's return value is unwrapped with fold, so it is a Kotlin Result
     * holding the list or the failure.
     */
    val subscriptionService = SubscriptionHistoryService()
    private lateinit var tvNoSubscribe: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_history_subscribe)

        // Order matters: setupRecyclerView uses recyclerView assigned in setupViews, and
        // loadSubscriptionHistory touches swipeRefreshLayout, tvNoSubscribe and recyclerView.
        setupStatusBar()
        setupViews()
        setupRecyclerView()
        loadSubscriptionHistory()
    }

    private fun setupStatusBar() {
        // Lets content draw behind the system bars, which is why the insets listener below pads
        // the root back out.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val rootLayout = findViewById<View>(R.id.rootLayout)
        val windowInsetsController = WindowCompat.getInsetsController(window, rootLayout)
        // Asks for dark status-bar icons, for use over a light background.
        windowInsetsController.isAppearanceLightStatusBars = true

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
    }

    private fun setupViews() {
        recyclerView = findViewById(R.id.rc_history_subscribeRecyclerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        tvNoSubscribe = findViewById(R.id.tv_no_subscribe)

        // A pull gesture reruns the same load as startup.
        swipeRefreshLayout.setOnRefreshListener {
            loadSubscriptionHistory()
        }

        findViewById<View>(R.id.iv_history_back).setOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Starts empty so the list has an adapter before the first fetch returns; the lambda lets
        // the adapter trigger a re-query.
        adapter = SubscriptionHistoryAdapter(emptyList()) {
            // 重新查询回调
            loadSubscriptionHistory()
        }
        recyclerView.adapter = adapter
    }

    private fun loadSubscriptionHistory() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The spinner is shown for every load, not only pull-to-refresh.
                swipeRefreshLayout.isRefreshing = true

                // The fetch runs off the main thread; the result comes back on Main, where the
                // views below are touched.
                val result = withContext(Dispatchers.IO) {
                    subscriptionService.getSubscriptionHistory()
                }

                result.fold(
                    onSuccess = { list ->
                        adapter = SubscriptionHistoryAdapter(list) {
                            loadSubscriptionHistory()
                        }
                        recyclerView.adapter = adapter

                        if (list.isEmpty()) {
                            // An empty list hides the list and shows the label, the same view
                            // state as a failed fetch.
                            tvNoSubscribe.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            tvNoSubscribe.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    },
                    onFailure = { e ->
                        val errorMsg = "加载订阅历史失败: ${e.message}"
                        println(errorMsg)
                        tvNoSubscribe.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                )
            } catch (e: Exception) {
                // Exceptions thrown rather than returned as a Result are only printed; the views
                // keep their previous visibility.
                val errorMsg = "加载订阅历史异常: ${e.message}"
                println(errorMsg)
            } finally {
                // In finally so the spinner stops after success, a Result failure or a thrown
                // exception.
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

}

/*
 * Searches for devices by name through FirmwareRepository, lists the firmwares of a tapped device,
 * and plays an explanation video while no device results are shown. onCreate finds the views,
 * builds the adapters and wires the listeners, back handling and keyboard behaviour. performSearch
 * and loadFirmwares call the repository off the main thread and show each result by building a
 * fresh adapter over the stored list. The flags isSearchMode and isShowingFirmwares, together with
 * selectedDevice and currentDevices, decide what back presses and swipe refreshes do, and they let
 * late results be dropped. The ExoPlayer is created during setup, paused in onStop and released in
 * onDestroy.
 */
package com.welrotro.release.Function.IPSW

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welrotro.release.R
import com.welrotro.release.common.ConfigUtils
import com.welrotro.release.Function.IPSW.adapter.DeviceAdapter
import com.welrotro.release.Function.IPSW.adapter.FirmwareAdapter
import com.welrotro.release.Function.IPSW.model.Device
import com.welrotro.release.Function.IPSW.model.Firmware
import com.welrotro.release.Function.IPSW.repository.FirmwareRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IpswActivity : AppCompatActivity() {

    private lateinit var searchEditText: EditText
    private lateinit var devicesRecyclerView: RecyclerView
    private lateinit var firmwaresRecyclerView: RecyclerView
    private lateinit var statusText: TextView

    //状态View
    private lateinit var tvTitle: TextView
    private lateinit var ivSearch: ImageView
    private lateinit var ivSureSearch: ImageView
    private lateinit var ivBack: ImageView
    private lateinit var llExplanation: LinearLayout

    //说明视频
    private lateinit var playerView: PlayerView
    /**
     * Every use goes through ?. because setSearchMode(false) in initViews runs before
     * setupVideoPlayer, so its restartVideo call finds null and does nothing; playback then starts
     * from setupVideoPlayer's own play().
     */
    private var player: ExoPlayer? = null

    //下拉刷新
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var deviceAdapter: DeviceAdapter
    private lateinit var firmwareAdapter: FirmwareAdapter
    /**
     * Assigned in initViews, so no search or firmware load may start before onCreate has run that
     * method.
     */
    lateinit var repository: FirmwareRepository

    // 存储当前查询结果
    private var currentDevices: List<Device> = emptyList()
    /**
     * Replaced on each successful firmware load and read only to build the next FirmwareAdapter.
     */
    private var currentFirmwares: List<Firmware> = emptyList()

    //当前选择设备
    private var selectedDevice: Device? = null

    // 标记当前显示的是设备还是固件
    private var isShowingFirmwares = false

    //搜索模式标记
    private var isSearchMode = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ipsw)
        // 传 true 表示：状态栏文字颜色变黑

        // 确保状态栏图标适配
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowCompat.getInsetsController(window, findViewById<View>(R.id.main))
        windowInsetsController.isAppearanceLightStatusBars = true

        // With decor fitting turned off, the root is padded by the system bar insets so content
        // stays clear of the bars; returning the insets unchanged lets child views still see them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // initViews has to run first, because the later setup calls read lateinit views, and
        // reading one unassigned throws UninitializedPropertyAccessException.
        initViews()
        setupRecyclerViews()
        setupClickListeners()
        setupBackPressedCallback()
        setupKeyboardHandling()
    }

    private fun setupBackPressedCallback() {
        // 使用 OnBackPressedDispatcher 处理返回键
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        }
        // The callback is enabled from the start and tied to this Activity's lifecycle, so every
        // system back goes to handleBackPress, and the Activity closes only from that method's
        // last branch.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun initViews() {
        searchEditText = findViewById(R.id.searchEditText)
        devicesRecyclerView = findViewById(R.id.devicesRecyclerView)
        firmwaresRecyclerView = findViewById(R.id.firmwaresRecyclerView)
        statusText = findViewById(R.id.statusText)
        tvTitle = findViewById(R.id.tv_title)
        ivSearch = findViewById(R.id.iv_search)
        ivSureSearch = findViewById(R.id.iv_sure_search)
        ivBack = findViewById(R.id.iv_back)
        llExplanation = findViewById(R.id.ll_explanation)
        playerView = findViewById(R.id.playerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        repository = FirmwareRepository()

        // 初始化UI状态
        setSearchMode(false)

        setupVideoPlayer()
        setupSwipeRefresh()
    }

    /**
     * Both adapters start on the empty lists; later results are never pushed into these instances
     * but shown by replacing the adapter.
     */
    private fun setupRecyclerViews() {
        // 设置设备列表
        deviceAdapter = DeviceAdapter(currentDevices) { device ->
            loadFirmwares(device)
        }
        devicesRecyclerView.layoutManager = LinearLayoutManager(this)
        devicesRecyclerView.adapter = deviceAdapter

        // 设置固件列表
        firmwareAdapter = FirmwareAdapter(currentFirmwares)
        firmwaresRecyclerView.layoutManager = LinearLayoutManager(this)
        firmwaresRecyclerView.adapter = firmwareAdapter
    }

    private fun setupClickListeners() {
        // 搜索图标点击事件
        ivSearch.setOnClickListener {
            setSearchMode(true)
            searchEditText.requestFocus()
            showKeyboard()
        }
        ivSureSearch.setOnClickListener {
            performSearch()
            hideKeyboard()
        }
        ivBack.setOnClickListener {
            handleBackPress()
        }
        // Only the keyboard's search action is consumed by returning true; any other action
        // returns false so default handling goes on.
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                hideKeyboard()
                true
            } else false
        }
    }

    /**
     * The keyword is trimmed first, so "  iPhone " is sent as "iPhone" and a box holding only
     * spaces shows the prompt without any request.
     */
    private fun performSearch() {
        val keyword = searchEditText.text.toString().trim()
        if (keyword.isEmpty()) {
            statusText.text = "请输入设备名称"
            return
        }

        statusText.text = getString(R.string.ipsw_searching)
        // The device list is brought forward before the request, so a firmware view switches back
        // at once while the old device rows stay until the new result arrives.
        isShowingFirmwares = false
        showDevicesView()

        // Repository calls run on the IO dispatcher and the result resumes on Main, so the views
        // are only touched from the main thread; lifecycleScope drops the result once the
        // Activity is destroyed.
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    repository.searchDevices(keyword)
                }
                // Back has left the search while it ran: its result no longer belongs on screen.
                if (!isSearchMode) return@launch

                // searchDevices returns a Result: success replaces currentDevices and the adapter,
                // and failure only sets the status text, so the previous device list stays on
                // screen.
                result.fold(
                    onSuccess = { devices ->
                        // 保存结果并更新UI
                        currentDevices = devices
                        deviceAdapter = DeviceAdapter(currentDevices) { device ->
                            loadFirmwares(device)
                        }
                        // 重新设置adapter
                        devicesRecyclerView.adapter = deviceAdapter
                        if (devices.isEmpty()) {
                            statusText.text = "未找到对应设备，请确认输入名称"
                        } else {
                            statusText.text = getString(
                                R.string.ipsw_found_devices,
                                devices.size
                            )
                        }
                    },
                    onFailure = { error ->
                        statusText.text = "查询失败: ${error.message}"
                    }
                )
            } catch (e: CancellationException) {
                throw e // the Activity is gone: no view is touched
            } catch (e: Exception) {
                // Exceptions thrown outside the Result, for example by the repository call itself,
                // end here with the same message format as onFailure.
                statusText.text = "查询失败: ${e.message}"
            }
        }
    }

    /**
     * selectedDevice is set before the coroutine starts so that the check after the call compares
     * against the latest choice: if device A is tapped and then device B, A's result finds B
     * selected and is dropped.
     */
    private fun loadFirmwares(device: Device) {
        statusText.text = getString(R.string.ipsw_load)
        isShowingFirmwares = true
        selectedDevice = device

        showFirmwaresView()

        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    repository.getFirmwares(device.identifier)
                }
                // Another device was picked, or back pressed, while this ran: only the selected
                // device's firmwares are shown.
                if (device != selectedDevice) return@launch

                // On failure currentFirmwares and the adapter are kept, so the list still shows
                // the last firmwares loaded.
                result.fold(
                    onSuccess = { firmwares ->
                        // 保存结果并更新UI
                        currentFirmwares = firmwares
                        firmwareAdapter = FirmwareAdapter(currentFirmwares)
                        firmwaresRecyclerView.adapter = firmwareAdapter
                        if (firmwares.isEmpty()){
                            statusText.text = "暂无固件"
                        }else{
                            statusText.text = "找到 ${firmwares.size} 个固件"
                        }
                    },
                    onFailure = { error ->
                        statusText.text = "加载固件失败: ${error.message}"
                    }
                )
            } catch (e: CancellationException) {
                throw e // the Activity is gone: no view is touched
            } catch (e: Exception) {
                statusText.text = "加载固件失败: ${e.message}"
            }
        }
    }


    // ========== 视图控制 ==========

    private fun showDevicesView() {
        // Exactly one of the two lists is visible at a time; showFirmwaresView is the mirror
        // image.
        devicesRecyclerView.visibility = View.VISIBLE
        firmwaresRecyclerView.visibility = View.GONE
    }

    private fun showFirmwaresView() {
        devicesRecyclerView.visibility = View.GONE
        firmwaresRecyclerView.visibility = View.VISIBLE

    }

    // 处理返回按键（根据当前页面决定行为）
    private fun handleBackPress() {
        // Each press undoes one layer. Starting in search mode with firmwares shown, the first
        // press leaves search mode only, the second returns to the devices, the third clears them
        // and brings the video back, and the fourth finishes the Activity.
        when {
            // 优先级1：如果是搜索模式，退出搜索模式
            isSearchMode -> {
                setSearchMode(false)
                searchEditText.clearFocus()
                hideKeyboard()
            }
            // 优先级2：如果正在查看固件，返回设备列表
            isShowingFirmwares -> {
                isShowingFirmwares = false
                // Clearing the selection also makes any firmware load still in flight drop its
                // result.
                selectedDevice = null
                showDevicesView()
                statusText.text =
                    if (currentDevices.isEmpty())
                        "请输入设备名称进行搜索"
                    else
                        "找到 ${currentDevices.size} 个设备"
            }
            // 优先级3：如果有设备列表，清空结果返回初始状态
            currentDevices.isNotEmpty() -> {
                // 清空设备列表和搜索结果
                currentDevices = emptyList()
                selectedDevice = null

                // 更新RecyclerView
                deviceAdapter = DeviceAdapter(emptyList()) { device ->
                    loadFirmwares(device)
                }
                // An empty adapter replaces the old one; currentFirmwares is left as it was, but
                // it is never shown until a new load replaces it.
                devicesRecyclerView.adapter = deviceAdapter

                // 显示初始状态
                llExplanation.visibility = View.VISIBLE

                statusText.text = getString(R.string.ipsw_statusText)
                //播放解说视频
                restartVideo()
            }
            // 优先级4：如果都是初始状态，退出Activity
            else -> {
                finish()
            }
        }
    }

    // 设置搜索模式UI
    private fun setSearchMode(isSearch: Boolean) {
        // The flag is set before any view changes because a search still running checks it when it
        // returns and drops its result once search mode is off.
        isSearchMode = isSearch
        if (isSearch) {
            // 搜索模式：显示EditText和确定按钮，隐藏搜索图标和标题
            tvTitle.visibility = View.GONE
            ivSearch.visibility = View.GONE
            searchEditText.visibility = View.VISIBLE
            ivSureSearch.visibility = View.VISIBLE
            llExplanation.visibility = View.GONE
            // The hidden video is paused; leaving search mode with no results restarts it.
            player?.pause()
        } else {
            // 初始模式：显示标题和搜索图标，隐藏EditText和确定按钮
            tvTitle.visibility = View.VISIBLE
            ivSearch.visibility = View.VISIBLE
            // Leaving search mode also empties the box, so the keyword is gone once the title bar
            // is back.
            searchEditText.visibility = View.GONE
            ivSureSearch.visibility = View.GONE
            //播放解说视频
            if (currentDevices.isEmpty()) {
                llExplanation.visibility = View.VISIBLE
                restartVideo()
            } else {
                llExplanation.visibility = View.GONE
            }
            // 清空搜索框
            searchEditText.text.clear()
        }
    }

    /**
     * 将视频跳回开头并播放
     */
    private fun restartVideo() {
        // 回到视频开头
        player?.seekTo(0)
        // 重新播放
        player?.play()
    }

    private fun setupKeyboardHandling() {

        // 点击空白处收起键盘
        val rootLayout = findViewById<View>(R.id.main)
        // Only taps that reach the root view itself hide the keyboard; child views that handle
        // their own clicks do not pass them on.
        rootLayout.setOnClickListener {
            hideKeyboard()
        }
    }

    // 显示键盘
    private fun showKeyboard() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        // SHOW_IMPLICIT is only a request; the click listener calls requestFocus first so the edit
        // text is the focused view when it is made.
        inputMethodManager.showSoftInput(searchEditText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    // 隐藏键盘
    private fun hideKeyboard() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        // The window token of the edit text identifies the window whose keyboard is hidden; flag 0
        // hides it however it was opened.
        inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    private fun setupVideoPlayer() {
        // 创建 ExoPlayer 实例
        player = ExoPlayer.Builder(this).build()

        // 设置播放器到 PlayerView
        playerView.player = player

        // 在线视频URL
        val videoUrl = ConfigUtils.getIpswVideoUrl(this)
        val mediaItem = MediaItem.fromUri(videoUrl)

        player?.setMediaItem(mediaItem)

        // With repeat off, playback reaches STATE_ENDED, which the listener below reacts to.
        player?.repeatMode = Player.REPEAT_MODE_OFF
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // Pausing at the end leaves the player not ready to play, so it starts again
                    // only when restartVideo seeks to 0 and calls play().
                    Player.STATE_ENDED -> {
                        // 播放结束时暂停在最后一帧
                        player?.pause()
                    }

                }
            }
        })

        // 准备并播放
        player?.prepare()
        // prepare loads the media item from the configured URL, and play starts it as soon as it
        // is ready, so the video runs on screen open.
        player?.play()
    }


    private fun setupSwipeRefresh() {
        // 设置刷新监听器
        swipeRefreshLayout.setOnRefreshListener {
            // 重启视频 (only when it is on screen)
            if (llExplanation.visibility == View.VISIBLE) restartVideo()

            // 根据当前状态执行不同的刷新
            when {
                // A refresh reloads the firmwares of the selected device, or repeats the device
                // search when results exist and the box still holds a keyword; in any other state
                // it only restarts the video, if shown.
                isShowingFirmwares && selectedDevice != null -> {
                    // 如果正在显示固件，刷新当前设备的固件
                    selectedDevice?.let { device ->
                        loadFirmwares(device)
                    }
                }

                // Leaving search mode empties the box, so this re-search only runs while search
                // mode is still on; a result from it that arrives after search mode has ended is
                // dropped.
                currentDevices.isNotEmpty() -> {
                    // 如果正在显示设备列表，重新搜索
                    if (searchEditText.text.toString().trim().isNotEmpty()) {
                        performSearch()
                    }
                }
            }
            // 延迟关闭刷新指示器
            swipeRefreshLayout.postDelayed({
                // The indicator is cleared after a fixed 1000 ms whether or not the load has
                // finished, because neither load touches swipeRefreshLayout.
                swipeRefreshLayout.isRefreshing = false
            }, 1000)
        }
    }

    override fun onStop() {
        super.onStop()
        // Nothing in this class resumes the video when the screen comes back; playback restarts
        // only when restartVideo runs, for example from a back press or a refresh.
        player?.pause()
    }

    override fun onDestroy() {
        // Frees the player built in setupVideoPlayer along with its decoders and network loading;
        // coroutines in lifecycleScope are cancelled with the Activity and touch no views after
        // that.
        super.onDestroy()
        // 确保播放器被释放，避免内存泄漏
        player?.release()
    }

}

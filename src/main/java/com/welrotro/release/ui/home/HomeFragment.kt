/*
 * Runs a home screen with a two-page pager, a Home/Profile toggle row with a sliding indicator,
 * and a header holding the user's avatar and a subscription icon. onViewCreated wires the views
 * and click listeners, then starts the login and subscription checks. onResume repeats the avatar
 * and subscription checks and registers the avatar broadcast receiver, which onPause removes. The
 * avatar paths share isAvatarLoaded and currentAvatarUrl: a full load runs once per view and sets
 * the flag, later checks only refetch the profile, and logging out or destroying the view resets
 * both. Every avatar draw goes through updateAvatar, which falls back to a default image.
 */
package com.welrotro.release.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.welrotro.release.R
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.systems.PayActivity
import com.welrotro.release.systems.payapi.SubscriptionHistoryService
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    private lateinit var viewPager2: ViewPager2
    private lateinit var btnHome: TextView
    private lateinit var btnProfile: TextView
    private lateinit var indicator: View
    private lateinit var ivAvatar: ImageView
    private lateinit var rightIcon: ImageView

    /**
     * Set to true only at the end of loadUserAvatar's coroutine, whether it succeeds or throws. It
     * is cleared on logout and in onDestroyView. While false, the login check and
     * checkAvatarUpdate do a full load instead of a refresh.
     */
    internal var isAvatarLoaded = false
    /**
     * Holds the last URL drawn by the load or refresh paths, so Glide reloads only when a fetched
     * URL differs. updateUIAfterLogin draws without recording its URL here.
     */
    internal var currentAvatarUrl: String? = null

    /**
     * Handles the broadcast only between onResume and onPause, since that is the window in which
     * it is registered.
     */
    private val avatarUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            if (intent?.action == ACTION_AVATAR_UPDATED) {
                checkLoginStatusAndUpdateUI()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Asks for dark status-bar icons, which suit a light background behind them.
        val insetsController = WindowCompat.getInsetsController(requireActivity().window, view)
        insetsController.isAppearanceLightStatusBars = true

        // Pads the root by the system-bar insets so content stays clear of the status and
        // navigation bars. Returning the insets unconsumed lets child views see them too.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        viewPager2 = view.findViewById(R.id.viewPager2)
        btnHome = view.findViewById(R.id.btnHome)
        btnProfile = view.findViewById(R.id.btnProfile)
        indicator = view.findViewById(R.id.indicator)
        ivAvatar = view.findViewById(R.id.iv_home_avatar)
        rightIcon = view.findViewById(R.id.rightIcon)


        // The pages belong to this fragment, so they go with its view.
        viewPager2.adapter = ViewPagerAdapter(this)

        // These listeners only change the page. Text colours and the indicator follow through the
        // page-change callback registered below.
        btnHome.setOnClickListener { viewPager2.currentItem = 0 }
        btnProfile.setOnClickListener { viewPager2.currentItem = 1 }

        rightIcon.setOnClickListener {
            val intent = Intent(requireContext(), PayActivity::class.java)
            startActivity(intent)
        }

        // Runs the login check in a coroutine on the view's lifecycle, so it is cancelled if the
        // view goes away. Logged-in users open the account centre and everyone else gets the login
        // sheet.
        ivAvatar.setOnClickListener {
            val authManager = AuthManager.getInstance(requireContext())
            viewLifecycleOwner.lifecycleScope.launch {
                if (authManager.isLoggedIn()) {
                    val intent =
                        Intent(requireContext(), AccountCenterActivity::class.java)
                    startActivity(intent)
                } else {
                    showLoginBottomSheet()
                }
            }
        }

        // Both calls launch coroutines and return at once, so the avatar and icon update later.
        checkLoginStatusAndUpdateUI()
        checkSubscriptionStatusAndUpdateIcon()

        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateButtonStates(position)
            }
        })

        // Posting waits until after layout, when btnHome.width is measured; before that it reads
        // zero. The indicator then takes the Home button's width and is placed under Home.
        view.post {
            indicator.layoutParams.width = btnHome.width
            indicator.requestLayout()
            updateButtonStates(0)
        }
    }

    override fun onResume() {
        super.onResume()
        checkAvatarUpdate()
        checkSubscriptionStatusAndUpdateIcon()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        val filter = IntentFilter(ACTION_AVATAR_UPDATED)
        requireActivity().registerReceiver(avatarUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws if the receiver is not registered. The exception is swallowed
        // here.
        try {
            requireActivity().unregisterReceiver(avatarUpdateReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * For page 1 the indicator slides right by btnHome's width, so it lands under Profile only
     * when Profile starts right where Home ends. For example, with btnHome 180px wide it animates
     * to x=180 over 200ms. Positions other than 0 and 1 change nothing.
     */
    private fun updateButtonStates(selectedPosition: Int) {
        val selectedColor = resources.getColor(R.color.toggle_text_selected, null)
        val unselectedColor = resources.getColor(R.color.toggle_text_unselected, null)
        val indicatorWidth = btnHome.width.toFloat()

        when (selectedPosition) {
            0 -> {
                btnHome.setTextColor(selectedColor)
                btnProfile.setTextColor(unselectedColor)
                indicator.animate()
                    .translationX(0f)
                    .setDuration(200)
                    .start()
            }
            1 -> {
                btnHome.setTextColor(unselectedColor)
                btnProfile.setTextColor(selectedColor)
                indicator.animate()
                    .translationX(indicatorWidth)
                    .setDuration(200)
                    .start()
            }
        }
    }

    /**
     * Shows the login layout in a bottom sheet over this screen instead of starting a separate
     * screen.
     */
    internal fun showLoginBottomSheet() {
        val bottomSheetDialog = BottomSheetDialog(requireContext())
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.activity_login, null)
        bottomSheetDialog.setContentView(view)
        initLoginViews(view, bottomSheetDialog)
        bottomSheetDialog.show()
    }

    private fun initLoginViews(view: View, bottomSheetDialog: BottomSheetDialog) {
        val activity = LoginActivity()
        activity.initViewsForBottomSheet(view)
        activity.setupAccountInputListenerForBottomSheet(view)
        activity.setupPasswordToggleForBottomSheet(view)
        // On success the sheet closes and the avatar is redrawn. On failure nothing happens here
        // and the sheet stays open.
        activity.setLoginCallback(object : LoginActivity.LoginCallback {
            override fun onLoginSuccess() {
                bottomSheetDialog.dismiss()
                updateUIAfterLogin()
            }
            override fun onLoginFailure(message: String) { }
        })
    }

    internal fun updateUIAfterLogin() {
        // Login success can arrive after the fragment has been detached or its view destroyed, so
        // this is checked before requireContext and viewLifecycleOwner, which would throw in that
        // case.
        if (isAdded && context != null && view != null) {
            // Draws the stored user's avatar but leaves isAvatarLoaded and currentAvatarUrl
            // unchanged, so the next refresh still compares against the older URL.
            val authManager = AuthManager.getInstance(requireContext())
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val userInfo = authManager.getUserInfo()
                    if (userInfo != null) {
                        updateAvatar(userInfo.avatar_url)
                    }
                } catch (e: Exception) {
                    Log.e("HomeFragment", "更新UI失败: ${e.message}", e)
                }
            }
        } else {
            Log.w("HomeFragment", "Fragment未附加到Context，跳过UI更新")
        }
    }

    /**
     * Picks one of three paths: a full load when logged in with nothing loaded yet, a refresh when
     * logged in and already loaded, or the default avatar with a state reset when logged out.
     */
    private fun checkLoginStatusAndUpdateUI() {
        val authManager = AuthManager.getInstance(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            if (authManager.isLoggedIn()) {
                if (!isAvatarLoaded) {
                    loadUserAvatar()
                } else {
                    checkAvatarUpdate()
                }
            } else {
                updateAvatar(null)
                isAvatarLoaded = false
                currentAvatarUrl = null
            }
        }
    }

    /**
     * Shows the cached avatar first, then fetches the profile and stores it only if its avatar
     * differs. For example, with current null and cached "a.png", it draws a.png; if the profile
     * then returns "b.png", it saves the profile, draws b.png and sets current to b.png.
     */
    internal fun loadUserAvatar() {
        // Keeps repeated calls from starting a second load once one has finished.
        if (isAvatarLoaded) return
        val authManager = AuthManager.getInstance(requireContext())
        // Bound to the view: a load still running when the view is destroyed cannot mark the
        // next view's avatar as loaded.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // 先显示 AuthManager 中已有的头像
                val userInfo = authManager.getUserInfo()
                if (userInfo != null) {
                    val avatarUrl = userInfo.avatar_url
                    if (avatarUrl != currentAvatarUrl) {
                        updateAvatar(avatarUrl)
                        currentAvatarUrl = avatarUrl
                    }
                }
                // 再通过 LoginRepository 获取最新资料
                if (authManager.getAccessToken() != null) {
                    val loginRepository = LoginRepository(requireContext())
                    val result = loginRepository.getUserProfile()
                    val latest = result.getOrNull()
                    if (latest != null) {
                        val newAvatar = latest.avatar_url
                        if (newAvatar != currentAvatarUrl) {
                            authManager.updateUserInfo(latest)
                            updateAvatar(newAvatar)
                            currentAvatarUrl = newAvatar
                        }
                    }
                }
                // Set even when there is no token or the fetch failed, so later checks take the
                // refresh path.
                isAvatarLoaded = true
            } catch (e: Exception) {
                // The flag is normally still false here, because it is set only after the steps
                // above complete.
                if (!isAvatarLoaded) {
                    loadDefaultAvatar()
                    isAvatarLoaded = true
                }
            }
        }
    }

    internal fun checkAvatarUpdate() {
        val authManager = AuthManager.getInstance(requireContext())
        lifecycleScope.launch {
            try {
                if (!authManager.isLoggedIn()) {
                    updateAvatar(null)
                    isAvatarLoaded = false
                    currentAvatarUrl = null
                    return@launch
                }
                // On the first load, this hands off to loadUserAvatar, which also shows the cached
                // avatar. Returning here keeps the profile from being fetched twice.
                if (!isAvatarLoaded) {
                    loadUserAvatar()
                    return@launch
                }
                // The refresh path only refetches the server profile. When the URL is unchanged it
                // neither writes to AuthManager nor calls Glide.
                if (authManager.getAccessToken() != null) {
                    val loginRepository = LoginRepository(requireContext())
                    val result = loginRepository.getUserProfile()
                    val latest = result.getOrNull()
                    if (latest != null) {
                        val newAvatar = latest.avatar_url
                        if (newAvatar != currentAvatarUrl) {
                            authManager.updateUserInfo(latest)
                            updateAvatar(newAvatar)
                            currentAvatarUrl = newAvatar
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("HomeFragment", "检查头像更新失败: ${e.message}")
            }
        }
    }

    /**
     * A null or empty URL draws the default image. The try only covers exceptions thrown while
     * starting the request, such as Glide.with on a detached fragment. Network or decode failures
     * happen later and are not caught here.
     */
    internal fun updateAvatar(avatarUrl: String?) {
        if (avatarUrl.isNullOrEmpty()) {
            loadDefaultAvatar()
        } else {
            try {
                Glide.with(this)
                    .load(avatarUrl)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .circleCrop()
                    .into(ivAvatar)
            } catch (e: Exception) {
                loadDefaultAvatar()
            }
        }
    }

    /**
     * Errors are swallowed, so the avatar keeps whatever it showed before.
     */
    internal fun loadDefaultAvatar() {
        try {
            Glide.with(this)
                .load(R.drawable.no_images)
                .centerCrop()
                .circleCrop()
                .into(ivAvatar)
        } catch (e: Exception) { }
    }

    /**
     * Shows the green logo only when the user is logged in and the history has a record of type
     * "completed" that is active. A logout, failed result, null or empty list, or exception gives
     * the black logo. For example, records [(completed, inactive), (pending, active)] give black.
     */
    private fun checkSubscriptionStatusAndUpdateIcon() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val authManager = AuthManager.getInstance(requireContext())
                if (!authManager.isLoggedIn()) {
                    rightIcon.setImageResource(R.drawable.logo_black)
                    return@launch
                }


                val subscriptionService = SubscriptionHistoryService()
                // Runs the history request on the IO dispatcher. The result comes back on the main
                // thread, where setImageResource is called.
                val historyResult = withContext(Dispatchers.IO) {
                    subscriptionService.getSubscriptionHistory()
                }

                val records = historyResult.getOrNull()
                val hasActiveSubscription = records?.any { record ->
                    record.record_type == "completed" && record.is_active
                } ?: false

                if (hasActiveSubscription) {
                    rightIcon.setImageResource(R.drawable.logo_green)
                } else {
                    rightIcon.setImageResource(R.drawable.logo_black)
                }
            } catch (e: Exception) {
                rightIcon.setImageResource(R.drawable.logo_black)
            }
        }
    }

    /**
     * Passing this fragment to FragmentStateAdapter ties the page fragments to its child fragment
     * manager and lifecycle. Position 0 gets the home layout and position 1 the favorites layout.
     */
    private class ViewPagerAdapter(fragment: Fragment) :
        FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> HomePageFragment.newInstance(R.layout.home_page_home)
                1 -> HomePageFragment.newInstance(R.layout.home_page_favorites)
                else -> HomePageFragment.newInstance(R.layout.home_page_home)
            }
        }
    }

    /**
     * Resetting the state makes the next view start with a full avatar load. Coroutines launched
     * on the old viewLifecycleOwner have already been cancelled.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isAvatarLoaded = false
        currentAvatarUrl = null
    }

    companion object {
        /**
         * Whatever sends the avatar-updated broadcast must use exactly this action. Receiving it
         * re-runs checkLoginStatusAndUpdateUI.
         */
        private const val ACTION_AVATAR_UPDATED = "com.welrotro.release.AVATAR_UPDATED"
    }
}

/*
 * Shows the signed-in user's profile and lets each field be edited in a bottom sheet whose inputs
 * and confirm action depend on a field-type string. Edits, code requests, deletion and profile
 * reloads call LoginRepository on the IO dispatcher and switch to the main thread for toasts and
 * view updates. They read the access token from AuthManager first; a null token stops the request,
 * and loadUserData closes the screen instead. The location row chains a sheet, a permission
 * request and a LocationManager whose callbacks write into the sheet's text box, kept in fields
 * until the sheet closes. Picked avatar images are copied to a cache file and uploaded, and
 * forceRefreshAvatar reloads the picture under a timestamped URL so Glide does not reuse its
 * cached copy.
 */
package com.welrotro.release.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.welrotro.release.R
import com.welrotro.release.common.LocationData
import com.welrotro.release.common.LocationManager
import com.welrotro.release.common.token.ApiConstants
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.AvatarUploadResponse
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.common.token.TokenManager
import com.welrotro.release.common.token.UserInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import com.welrotro.release.ui.home.uploadAvatarWithOkHttp as uploadAvatarFile

/**
 * Its lateinit view fields are assigned only in initViews, so any listener, loader or callback
 * that touches them must run after onCreate has called initViews; coroutines started in
 * lifecycleScope are cancelled when the activity is destroyed.
 */
class AccountCenterActivity : AppCompatActivity() {

    // 控件声明
    private lateinit var llPersonalInfoAvatar: LinearLayout
    /**
     * Not private, so code outside this class can reach the two avatar views; the loaders in this
     * class always put the same image into both.
     */
    lateinit var ivAvatar: ImageView
    lateinit var ivAvatarAgain: ImageView
    private lateinit var tvPersonalInfoNickname: TextView
    private lateinit var tvPersonalInfoBio: TextView
    private lateinit var tvPersonalInfoGender: TextView
    private lateinit var tvPersonalInfoBirthday: TextView
    private lateinit var tvPersonalInfoLocation: TextView
    private lateinit var tvPersonalInfoOccupation: TextView
    private lateinit var tvPersonalInfoSchool: TextView
    private lateinit var tvPersonalInfoEmail: TextView
    private lateinit var tvPersonalInfoPhone: TextView
    /**
     * Shows whether the email is verified, in green or red; it is set only in updateUserInfoUI.
     */
    private lateinit var tvEmailValidator: TextView
    private lateinit var tvPersonalInfoRole: TextView
    private lateinit var llPersonalInfoName: LinearLayout
    private lateinit var llPersonalInfoBio: LinearLayout
    private lateinit var llPersonalInfoGender: LinearLayout
    private lateinit var llPersonalInfoBirthday: LinearLayout
    private lateinit var llPersonalInfoLocation: LinearLayout
    private lateinit var llPersonalInfoOccupation: LinearLayout
    private lateinit var llPersonalInfoSchool: LinearLayout
    private lateinit var llPersonalInfoPhone: LinearLayout
    private lateinit var llPersonalInfoExit: LinearLayout

    // 下拉刷新控件
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var tvKnowMore: TextView
    private lateinit var tvPersonalInfoPrivacy: TextView
    private lateinit var tvPersonalInfoTerms: TextView
    private lateinit var tvPersonalInfoHelp: TextView
    private lateinit var tvPersonalInfoAbout: TextView

    /**
     * Holds the latest verification-code countdown so a new one can cancel it and onDestroy can
     * stop it; null until startCountdown first runs.
     */
    private var countdownTimer: CountDownTimer? = null

    // 定位对话框及其输入框引用
    private var currentLocationDialog: BottomSheetDialog? = null
    /**
     * Non-null only while a location sheet is open: showModifyDialog stores the sheet's text box
     * here, and both the close and confirm paths reset it, so LocationManager callbacks that
     * arrive later write nowhere through the safe calls.
     */
    private var currentLocationEditText: EditText? = null
    /**
     * Created by startLocation; destroyed and cleared when the location sheet is closed or
     * confirmed, and destroyed again in onDestroy.
     */
    private var locationManager: LocationManager? = null
    /**
     * Stops startLocation from starting a second request while one is pending; cleared by a
     * location result, the 30-second timeout or closing the sheet.
     */
    private var isLocationRequested = false

    companion object {
        /**
         * onRequestPermissionsResult matches this request code to resume startLocation after the
         * user answers.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * Activity Result API requires; a null Uri, delivered when the user backs out of the picker,
     * is ignored.
     */
    private val imagePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { selectedUri ->
            handleSelectedImage(selectedUri)
        }
    }

    /**
     * setContentView must come before any findViewById, and initViews before the setup and load
     * calls, which read lateinit fields that throw while unassigned. onResume runs loadUserAvatar
     * and loadUserData again right after this, so a fresh start loads both twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_center)

        // 设置状态栏
        setupStatusBar()

        // 初始化控件
        initViews()

        // 设置退出登录点击事件
        setupExitClickListener()

        // 设置头像点击事件
        setupAvatarClickListener()

        // 设置个人信息点击事件
        setupPersonalInfoClickListeners()

        // 设置下拉刷新
        setupSwipeRefresh()

        // 加载用户头像
        loadUserAvatar()
        initTokenManager()

        // 加载用户数据
        loadUserData()
    }

    /**
     * The login check runs inside the lifecycleScope coroutine, and only a logged-in user gets
     * token monitoring. collect does not return while the flow stays active, so this coroutine
     * lives until lifecycleScope cancels it on destroy; onDestroy also calls cleanup on the
     * TokenManager from the same getInstance.
     */
    private fun initTokenManager() {
        val tokenManager = TokenManager.getInstance(this)
        lifecycleScope.launch {
            val authManager = AuthManager.getInstance(this@AccountCenterActivity)
            if (authManager.isLoggedIn()) {
                tokenManager.startTokenMonitoring()

                // 持续收集Token状态
                tokenManager.tokenStatus.collect(TokenStatusCollector)
            }
        }
    }

    /**
     * Lets the layout draw under the system bars and pads the root view by their insets instead,
     * so content is not covered; the status bar icons are switched to their dark variant.
     */
    private fun setupStatusBar() {
        // 设置状态栏透明，内容延伸到状态栏
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 获取根布局
        val rootView = findViewById<View>(R.id.rootLayout)

        // 设置状态栏图标为深色
        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        windowInsetsController.isAppearanceLightStatusBars = true

        // 处理窗口Insets，为系统栏留出空间
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // 为根布局设置系统栏内边距，避免内容被系统栏遮挡
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )

            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
    }

    /**
     * Assigns all the lateinit view fields from the content view set in onCreate, so it must run
     * before anything reads them; it also underlines the link texts and wires the back arrow to
     * finish.
     */
    private fun initViews() {
        llPersonalInfoExit = findViewById(R.id.ll_personal_info_exit)

        ivAvatar = findViewById(R.id.iv_avatar)
        ivAvatarAgain = findViewById(R.id.iv_avatar_again)
        llPersonalInfoAvatar = findViewById(R.id.ll_personal_info_avatar)

        // 个人信息textview
        tvPersonalInfoNickname = findViewById(R.id.tv_personal_info_nickname)
        tvPersonalInfoBio = findViewById(R.id.tv_personal_info_bio)
        tvPersonalInfoGender = findViewById(R.id.tv_personal_info_gender)
        tvPersonalInfoBirthday = findViewById(R.id.tv_personal_info_birthday)
        tvPersonalInfoLocation = findViewById(R.id.tv_personal_info_location)
        tvPersonalInfoOccupation = findViewById(R.id.tv_personal_info_occupation)
        tvPersonalInfoSchool = findViewById(R.id.tv_personal_info_school)
        tvPersonalInfoEmail = findViewById(R.id.tv_personal_info_email)
        tvPersonalInfoPhone = findViewById(R.id.tv_personal_info_phone)
        tvEmailValidator = findViewById(R.id.tv_email_validator)
        tvPersonalInfoRole = findViewById(R.id.tv_personal_info_role)

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        tvKnowMore = findViewById(R.id.tv_know_more)

        tvPersonalInfoPrivacy = findViewById(R.id.tv_personal_info_privacy)
        tvPersonalInfoTerms = findViewById(R.id.tv_personal_info_terms)
        tvPersonalInfoHelp = findViewById(R.id.tv_personal_info_help)
        tvPersonalInfoAbout = findViewById(R.id.tv_personal_info_about)

        llPersonalInfoName = findViewById(R.id.ll_personal_info_name)
        llPersonalInfoBio = findViewById(R.id.ll_personal_info_bio)
        llPersonalInfoGender = findViewById(R.id.ll_personal_info_gender)
        llPersonalInfoBirthday = findViewById(R.id.ll_personal_info_birthday)
        llPersonalInfoLocation = findViewById(R.id.ll_personal_info_location)
        llPersonalInfoOccupation = findViewById(R.id.ll_personal_info_occupation)
        llPersonalInfoSchool = findViewById(R.id.ll_personal_info_school)
        llPersonalInfoPhone = findViewById(R.id.ll_personal_info_phone)

        // 设置下划线效果
        tvKnowMore.paintFlags = tvKnowMore.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        // Each flag is OR-ed into the existing paintFlags, so any paint flags the view already had
        // are kept.
        tvPersonalInfoPrivacy.paintFlags =
            tvPersonalInfoPrivacy.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        tvPersonalInfoTerms.paintFlags =
            tvPersonalInfoTerms.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        tvPersonalInfoHelp.paintFlags =
            tvPersonalInfoHelp.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        tvPersonalInfoAbout.paintFlags =
            tvPersonalInfoAbout.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG

        // 返回按钮点击事件
        findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Logout runs only from the dialog's positive button; the negative button has a null listener,
     * which just dismisses the dialog.
     */
    private fun setupExitClickListener() {
        llPersonalInfoExit.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("确定") { _, _ ->
                    performLogout()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * A logout() that returns a failed result still reaches clearLoginInfo in the try, since only
     * a thrown exception jumps to the catch. lifecycleScope.launch uses the main dispatcher, so
     * the toast and finish run on the main thread after either path.
     */
    private fun performLogout() {
        lifecycleScope.launch {
            try {
                // 先调用 LoginRepository 的 logout 方法
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val loginRepository = LoginRepository(this@AccountCenterActivity)

                // 调用后端登出接口
                loginRepository.logout()

                // 无论后端是否成功，都清除本地登录信息
                authManager.clearLoginInfo()
            } catch (e: Exception) {
                // 如果调用失败，也要清除本地登录信息
                AuthManager.getInstance(this@AccountCenterActivity).clearLoginInfo()
            }

            Toast.makeText(this@AccountCenterActivity, "已退出登录", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * A null access token finishes the activity; otherwise the loading is left to
     * loadUserDataFromAuth. It runs from onCreate, onResume and after a successful field edit or
     * avatar upload.
     */
    private fun loadUserData() {
        val authManager = AuthManager.getInstance(this)

        lifecycleScope.launch {
            val token = authManager.getAccessToken()

            if (token != null) {
                loadUserDataFromAuth(authManager)
            } else {
                finish()
            }
        }
    }

    /**
     * Null text fields show "未设置", the same text that setupTextInput, setupDatePicker and
     * setupEmailInput compare against, so the placeholder must stay identical in all of them; a
     * null role is treated as "user".
     */
    internal fun updateUserInfoUI(userInfo: UserInfo) {
        tvPersonalInfoNickname.text = userInfo.nickname ?: "未设置"
        tvPersonalInfoBio.text = userInfo.bio ?: "未设置"
        tvPersonalInfoGender.text = userInfo.gender ?: "未设置"
        tvPersonalInfoBirthday.text = userInfo.birthday ?: "未设置"
        tvPersonalInfoLocation.text = userInfo.location ?: "未设置"

        tvPersonalInfoOccupation.text = userInfo.occupation ?: "未设置"
        tvPersonalInfoSchool.text = userInfo.school ?: "未设置"
        tvPersonalInfoEmail.text = userInfo.email ?: "未设置"
        // formatPhoneNumber returns "未设置" unchanged, so the placeholder is not masked; the masked
        // number shown here is also what the phone row later passes to showModifyDialog as its
        // current value.
        tvPersonalInfoPhone.text = formatPhoneNumber(userInfo.phone ?: "未设置")
        tvPersonalInfoRole.text = formatUserRole(userInfo.role ?: "user")

        // 更新邮箱验证状态
        val emailVerified = userInfo.email_verified ?: false
        // A missing email_verified flag counts as unverified and is shown in red.
        if (emailVerified) {
            tvEmailValidator.text = "已验证"
            tvEmailValidator.setTextColor(Color.parseColor("#4CAF50")) // 绿色
        } else {
            tvEmailValidator.text = "未验证"
            tvEmailValidator.setTextColor(Color.parseColor("#F44336")) // 红色
        }
    }

    /**
     * Fetches the profile on the IO dispatcher and hands the Result to refreshUserDataResult on
     * the main thread, or a thrown exception to refreshUserDataError. A null token returns after a
     * log line without reaching either handler. Called by pull-to-refresh.
     */
    internal fun refreshUserData() {
        System.out.println("=== 开始刷新用户数据 ===")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()
                // The token itself is not printed: the line shows "***" when a token exists and
                // "null" otherwise.
                System.out.println("刷新数据 - Token: ${token?.let { "***" }}...")

                if (token == null) {
                    System.out.println("Token为空，无法刷新数据")
                    return@launch
                }

                val loginRepository = LoginRepository(this@AccountCenterActivity)
                System.out.println("开始从后端获取最新用户信息...")

                val result = loginRepository.getUserProfile()

                System.out.println("获取用户信息结果: ${if (result.isSuccess) "成功" else "失败"}")

                withContext(Dispatchers.Main) {
                    refreshUserDataResult(result, authManager, this@AccountCenterActivity)
                }
            } catch (e: Exception) {
                System.out.println("刷新数据过程中发生异常: ${e.message}")
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    refreshUserDataError(this@AccountCenterActivity, e)
                }
            }
        }
    }


    /**
     * Inflates a new sheet on each call, so pickers, eye toggles and listeners never carry over
     * from an earlier edit. Nickname, bio, location, occupation, school and phone share the
     * plain-text path; gender and birthday write their picked value into the hidden etModify so
     * the same confirm path reads it; password, email and delete_account have their own inputs and
     * checks.
     */
    private fun showModifyDialog(fieldType: String, fieldName: String, currentValue: String) {
        val bottomSheetDialog = BottomSheetDialog(this)
        val bottomSheetView = layoutInflater.inflate(R.layout.general_personal_info_modify, null)
        bottomSheetDialog.setContentView(bottomSheetView)

        // Only the location sheet is remembered, so closing or confirming it can reset the
        // location state.
        if (fieldType == "location") {
            currentLocationDialog = bottomSheetDialog
        }

        val tvInfo = bottomSheetView.findViewById<TextView>(R.id.tv_info)
        val etModify = bottomSheetView.findViewById<EditText>(R.id.et_modify)
        val yearPicker = bottomSheetView.findViewById<NumberPicker>(R.id.yearPicker_years)
        val monthPicker = bottomSheetView.findViewById<NumberPicker>(R.id.yearPicker_month)
        val dayPicker = bottomSheetView.findViewById<NumberPicker>(R.id.yearPicker_day)
        val genderPicker =
            bottomSheetView.findViewById<NumberPicker>(R.id.yearPicker_male_or_female)
        val tvClose = bottomSheetView.findViewById<TextView>(R.id.tv_close)
        val tvCopy = bottomSheetView.findViewById<TextView>(R.id.tv_copy)

        val llPassword = bottomSheetView.findViewById<LinearLayout>(R.id.ll_password)
        val llPasswordAgain = bottomSheetView.findViewById<LinearLayout>(R.id.ll_password_again)
        val llEmail = bottomSheetView.findViewById<LinearLayout>(R.id.ll_email)
        val llEmailCode = bottomSheetView.findViewById<LinearLayout>(R.id.ll_email_code)
        val etPassword = bottomSheetView.findViewById<EditText>(R.id.et_register_password)
        val etPasswordAgain = bottomSheetView.findViewById<EditText>(R.id.et_register_password_again)
        val etEmail = bottomSheetView.findViewById<EditText>(R.id.et_register_email)
        val etEmailCode = bottomSheetView.findViewById<EditText>(R.id.et_register_email_code)
        val tvShowPassword = bottomSheetView.findViewById<ImageView>(R.id.tv_register_show_password)
        val tvShowPasswordAgain =
            bottomSheetView.findViewById<ImageView>(R.id.tv_register_show_password_again)
        val tvGetCode = bottomSheetView.findViewById<TextView>(R.id.tv_register_code)

        // 根据字段类型设置不同的输入方式
        when (fieldType) {
            "gender" -> {
                // etModify is hidden right after this, yet it still receives the picked gender and
                // is what the confirm button sends.
                setupGenderPicker(genderPicker, etModify, currentValue)
                hideOtherComponents(
                    etModify,
                    yearPicker,
                    monthPicker,
                    dayPicker,
                    llPassword,
                    llPasswordAgain,
                    llEmail,
                    llEmailCode
                )
                tvInfo.text = "请选择新$fieldName"
            }

            "birthday" -> {
                // The three wheels write their value as yyyy-MM-dd into the hidden etModify; year
                // 1990, month 3, day 7 gives "1990-03-07".
                setupDatePicker(yearPicker, monthPicker, dayPicker, etModify, currentValue)
                hideOtherComponents(
                    etModify,
                    genderPicker,
                    llPassword,
                    llPasswordAgain,
                    llEmail,
                    llEmailCode
                )
                tvInfo.text = "请选择新$fieldName"
            }

            "password" -> {
                setupPasswordInput(
                    etPassword,
                    etPasswordAgain,
                    tvShowPassword,
                    tvShowPasswordAgain,
                    llEmailCode,
                    etEmailCode,
                    tvGetCode
                )
                // The new-password, repeat and code rows stay visible; only the free-text box, the
                // pickers and the email row are hidden.
                hideOtherComponents(
                    etModify,
                    yearPicker,
                    monthPicker,
                    dayPicker,
                    genderPicker,
                    llEmail
                )
                tvInfo.text = "请输入新$fieldName"
            }

            "email" -> {
                setupEmailInput(etEmail, etEmailCode, tvGetCode, currentValue)
                hideOtherComponents(
                    etModify,
                    yearPicker,
                    monthPicker,
                    dayPicker,
                    genderPicker,
                    llPassword,
                    llPasswordAgain
                )
                tvInfo.text = "请输入新$fieldName"
            }

            "delete_account" -> {
                setupDeleteAccountInput(
                    etPassword,
                    etPasswordAgain,
                    tvShowPassword,
                    tvShowPasswordAgain,
                    llEmailCode,
                    etEmailCode,
                    tvGetCode,
                    etEmail,
                    llEmail
                )
                // llEmail stays hidden, so no email address is typed in the deletion sheet.
                hideOtherComponents(etModify, yearPicker, monthPicker, dayPicker, genderPicker, llEmail)
                tvInfo.text = "确认$fieldName"
            }

            else -> {
                // Covers the remaining field types the row listeners pass: nickname, bio,
                // location, occupation, school and phone.
                setupTextInput(etModify, currentValue, fieldName)
                hideOtherComponents(
                    yearPicker,
                    monthPicker,
                    dayPicker,
                    genderPicker,
                    llPassword,
                    llPasswordAgain,
                    llEmail,
                    llEmailCode
                )
                tvInfo.text = "请输入新$fieldName"
                // 定位
                if (fieldType == "location") {
                    // startLocation's callbacks write the address and status text into this box
                    // through the field.
                    currentLocationEditText = etModify
                }
            }
        }

        // Closing the location sheet destroys the LocationManager and clears the flag so the next
        // tap on the row can start a new request.
        tvClose.setOnClickListener {
            if (fieldType == "location") {
                currentLocationDialog = null
                currentLocationEditText = null
                isLocationRequested = false
                locationManager?.destroy()
                locationManager = null
            }
            bottomSheetDialog.dismiss()
        }

        // A failed check shows a toast and returns from the listener, leaving the sheet open for
        // correction. The password, email and text paths dismiss the sheet once their checks pass;
        // delete_account does not dismiss it here and passes it on instead.
        tvCopy.setOnClickListener {
            when (fieldType) {
                "password" -> {
                    val newPassword = etPassword.text.toString().trim()
                    val confirmPassword = etPasswordAgain.text.toString().trim()
                    val emailCode = etEmailCode.text.toString().trim()

                    // Checks run in this order and the first failure wins: an empty box, a
                    // mismatch, fewer than 6 characters after trimming, then a missing code.
                    // "abc12" typed twice fails the length check.
                    if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
                        Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (newPassword != confirmPassword) {
                        Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (newPassword.length < 6) {
                        Toast.makeText(this, "密码长度不能少于6位", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (emailCode.isEmpty()) {
                        Toast.makeText(this, "请输入邮箱验证码", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // updatePasswordField works in the background, so the sheet closes before the
                    // server's answer arrives.
                    updatePasswordField(newPassword, emailCode)
                    bottomSheetDialog.dismiss()
                }

                "email" -> {
                    val newEmail = etEmail.text.toString().trim()
                    val emailCode = etEmailCode.text.toString().trim()

                    // The empty checks come before the format check, so an empty address gets the
                    // "请输入新邮箱" message rather than the format one.
                    if (newEmail.isEmpty()) {
                        Toast.makeText(this, "请输入新邮箱", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (emailCode.isEmpty()) {
                        Toast.makeText(this, "请输入邮箱验证码", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (!isValidEmail(newEmail)) {
                        Toast.makeText(this, "请输入正确的邮箱格式", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    updateEmailField(newEmail, emailCode)
                    bottomSheetDialog.dismiss()
                }

                "delete_account" -> {
                    val password = etPassword.text.toString().trim()
                    val confirmPassword = etPasswordAgain.text.toString().trim()
                    val emailCode = etEmailCode.text.toString().trim()

                    // No minimum length is checked here; the password only has to be non-empty,
                    // match its repeat and come with a code.
                    if (password.isEmpty() || confirmPassword.isEmpty()) {
                        Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (password != confirmPassword) {
                        Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (emailCode.isEmpty()) {
                        Toast.makeText(this, "请输入邮箱验证码", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // 获取当前用户邮箱
                    val authManager = AuthManager.getInstance(this)
                    // The sheet is handed over undismissed; confirmDeleteWithEmail runs in a
                    // main-thread coroutine from lifecycleScope.
                    lifecycleScope.launch {
                        confirmDeleteWithEmail(authManager, password, emailCode, bottomSheetDialog)
                    }
                }

                else -> {
                    // For gender and birthday this is the value the pickers wrote during set-up,
                    // so it is never empty on those sheets.
                    val newValue = etModify.text.toString().trim()
                    if (newValue.isNotEmpty()) {
                        // Only phone gets a format check here; see isValidPhoneNumber.
                        if (fieldType == "phone" && !isValidPhoneNumber(newValue)) {
                            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        updateUserField(fieldType, newValue)
                        // A confirmed location sheet gets the same reset as a closed one, which
                        // also destroys the LocationManager.
                        if (fieldType == "location") {
                            currentLocationDialog = null
                            currentLocationEditText = null
                            isLocationRequested = false
                            locationManager?.destroy()
                            locationManager = null
                        }
                        bottomSheetDialog.dismiss()
                    } else {
                        // An empty trimmed value keeps the sheet open with this toast; for
                        // location that includes a lookup that found neither city nor district.
                        Toast.makeText(this, "请选择$fieldName", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        bottomSheetDialog.show()
    }

    /**
     * Only hides; making views visible is left to each setup method, so a view that is neither
     * listed here nor shown there keeps the visibility it has in the layout.
     */
    private fun hideOtherComponents(vararg views: View) {
        views.forEach { it.visibility = View.GONE }
    }

    /**
     * The stored value becomes the hint and the box starts empty, so confirming without typing
     * gives an empty value and the "请选择" toast rather than resending the old value. For phone the
     * hint is the masked number, such as "138****5678".
     */
    private fun setupTextInput(etModify: EditText, currentValue: String, fieldName: String) {
        etModify.visibility = View.VISIBLE
        if (currentValue == "未设置") {
            etModify.hint = "请输入$fieldName"
            etModify.setText("")
        } else {
            etModify.hint = currentValue
            etModify.setText("")
            etModify.setSelection(etModify.text.length)
        }
    }

    /**
     * Wheel index 0 is "男" and 1 is "女"; any current value other than "女", including "未设置", starts
     * the wheel at 0.
     */
    private fun setupGenderPicker(
        genderPicker: NumberPicker,
        etModify: EditText,
        currentValue: String
    ) {
        genderPicker.visibility = View.VISIBLE
        genderPicker.minValue = 0
        genderPicker.maxValue = 1
        genderPicker.displayedValues = arrayOf("男", "女")

        val currentGender = when (currentValue) {
            "女" -> 1
            "男" -> 0
            else -> 0
        }
        genderPicker.value = currentGender

        // Keeps etModify in step with the wheel, since the confirm button reads etModify and never
        // the picker.
        genderPicker.setOnValueChangedListener { _, _, newValue ->
            val selectedGender = if (newValue == 0) "男" else "女"
            etModify.setText(selectedGender)
        }

        val initialGender = when (currentValue) {
            "女" -> "女"
            "男" -> "男"
            else -> "男"
        }
        // Filled before any scroll, so confirming without moving the wheel still sends the shown
        // gender.
        etModify.setText(initialGender)
    }

    /**
     * Year wheel spans 1900 to 2099. A stored value sets the wheels only when it parses as
     * described below; anything else, including "未设置", leaves them on today's date.
     */
    private fun setupDatePicker(
        yearPicker: NumberPicker,
        monthPicker: NumberPicker,
        dayPicker: NumberPicker,
        etModify: EditText,
        currentValue: String
    ) {
        yearPicker.visibility = View.VISIBLE
        monthPicker.visibility = View.VISIBLE
        dayPicker.visibility = View.VISIBLE

        yearPicker.minValue = 1900
        yearPicker.maxValue = 2099
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        dayPicker.minValue = 1
        dayPicker.maxValue = 31

        val calendar = Calendar.getInstance()
        if (currentValue != "未设置") {
            // Text that does not match keeps the Calendar at today; "1990-3-7" with single-digit
            // parts does not match.
            if (currentValue.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
                val parts = currentValue.split("-")
                if (parts.size == 3) {
                    // Calendar months are zero-based, so 1 is subtracted here and added back
                    // below. For example, "1990-03-07" is stored as month 2.
                    calendar.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt())
                }
            }
        }

        yearPicker.value = calendar.get(Calendar.YEAR)
        monthPicker.value = calendar.get(Calendar.MONTH) + 1
        dayPicker.value = calendar.get(Calendar.DAY_OF_MONTH)

        // Runs once at the end of set-up and on every wheel change; moving 2024-01-31 to month 2
        // shrinks the day wheel to 29 and writes "2024-02-29".
        val updateDate = {
            val year = yearPicker.value
            val month = monthPicker.value
            // The day picker ends at the month's last day (a picked 31 moves back to it), so no
            // date such as 02-30 is written.
            dayPicker.maxValue = Calendar.getInstance().apply { set(year, month - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
            val day = dayPicker.value
            etModify.setText(String.format("%04d-%02d-%02d", year, month, day))
        }

        yearPicker.setOnValueChangedListener { _, _, _ -> updateDate() }
        monthPicker.setOnValueChangedListener { _, _, _ -> updateDate() }
        dayPicker.setOnValueChangedListener { _, _, _ -> updateDate() }

        // The first call fills etModify, so a birthday can be confirmed without touching the
        // wheels.
        updateDate()
    }

    /**
     * Needs exactly 11 digits, the first 1 and the second 3 to 9, with no spaces or prefix:
     * "13812345678" passes, "12812345678" and ten-digit numbers fail.
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        val regex = Regex("^1[3-9]\\d{9}$")
        return regex.matches(phone)
    }

    /**
     * Uses Android's EMAIL_ADDRESS pattern; the email get-code button and the email confirm path
     * both check with it.
     */
    private fun isValidEmail(email: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * "未设置" and anything shorter than 7 characters come back unchanged. Eleven characters keep the
     * first 3 and last 4, so "13812345678" becomes "138****5678"; other lengths of 7 or more keep
     * 2 at each end, so "1234567890" becomes "12******90".
     */
    private fun formatPhoneNumber(phone: String): String {
        if (phone == "未设置" || phone.length < 7) return phone
        return if (phone.length == 11) {
            "${phone.substring(0, 3)}****${phone.substring(7)}"
        } else if (phone.length >= 4) {
            val start = phone.substring(0, 2)
            val end = phone.substring(phone.length - 2)
            "$start${"*".repeat(phone.length - 4)}$end"
        } else {
            phone
        }
    }

    /**
     * Case is ignored, so "Admin" maps to "管理员"; any other role, known or not, shows "普通用户".
     */
    private fun formatUserRole(role: String): String {
        return when (role.lowercase()) {
            "admin" -> "管理员"
            "user" -> "普通用户"
            else -> "普通用户"
        }
    }

    /**
     * Shows both password boxes and the code row with their text masked. Each eye icon toggles its
     * own box through a flag captured by its listener, so the state starts hidden on every new
     * sheet.
     */
    private fun setupPasswordInput(
        etPassword: EditText,
        etPasswordAgain: EditText,
        tvShowPassword: ImageView,
        tvShowPasswordAgain: ImageView,
        llEmailCode: LinearLayout,
        etEmailCode: EditText,
        tvGetCode: TextView
    ) {
        etPassword.visibility = View.VISIBLE
        etPasswordAgain.visibility = View.VISIBLE
        tvShowPassword.visibility = View.VISIBLE
        tvShowPasswordAgain.visibility = View.VISIBLE
        llEmailCode.visibility = View.VISIBLE
        etEmailCode.visibility = View.VISIBLE
        tvGetCode.visibility = View.VISIBLE

        etPassword.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        etPasswordAgain.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        var isPasswordVisible = false
        tvShowPassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvShowPassword.setImageResource(R.drawable.ic_login_hide_24)
            } else {
                etPassword.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvShowPassword.setImageResource(R.drawable.ic_login_appear_24)
            }
            // Changing inputType can move the cursor, so it is put back at the end of the text.
            etPassword.setSelection(etPassword.text.length)
        }

        var isPasswordAgainVisible = false
        tvShowPasswordAgain.setOnClickListener {
            isPasswordAgainVisible = !isPasswordAgainVisible
            if (isPasswordAgainVisible) {
                etPasswordAgain.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvShowPasswordAgain.setImageResource(R.drawable.ic_login_hide_24)
            } else {
                etPasswordAgain.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvShowPasswordAgain.setImageResource(R.drawable.ic_login_appear_24)
            }
            etPasswordAgain.setSelection(etPasswordAgain.text.length)
        }

        // The code box offers a numeric keyboard.
        etEmailCode.inputType = InputType.TYPE_CLASS_NUMBER

        // The code request goes through sendChangePasswordCodeIfEmailSet in a main-thread
        // coroutine; no typed address is involved.
        tvGetCode.setOnClickListener {
            val authManager = AuthManager.getInstance(this)
            lifecycleScope.launch {
                sendChangePasswordCodeIfEmailSet(authManager, tvGetCode)
            }
        }
    }

    /**
     * A stored email is only shown as the hint, so the address box starts empty.
     */
    private fun setupEmailInput(
        etEmail: EditText,
        etEmailCode: EditText,
        tvGetCode: TextView,
        currentValue: String
    ) {
        etEmail.visibility = View.VISIBLE
        etEmailCode.visibility = View.VISIBLE
        tvGetCode.visibility = View.VISIBLE

        etEmail.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        etEmailCode.inputType = InputType.TYPE_CLASS_NUMBER

        if (currentValue != "未设置") {
            etEmail.hint = currentValue
        }

        // The typed address is checked before a code is requested, but sendUpdateEmailCode sends
        // only the token, not the address.
        tvGetCode.setOnClickListener {
            val newEmail = etEmail.text.toString().trim()
            if (newEmail.isEmpty()) {
                Toast.makeText(this, "请先输入邮箱地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isValidEmail(newEmail)) {
                Toast.makeText(this, "请输入正确的邮箱格式", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            sendUpdateEmailCode(tvGetCode)
        }
    }

    /**
     * With a token, the main thread shows showEmailUpdateUnavailable and no update request is
     * made; the new email is logged and the code masked. A null token leads to showLoginRequired
     * and a thrown exception to showEmailUpdateFailure.
     */
    private fun updateEmailField(email: String, emailCode: String) {
        System.out.println("=== 开始更新邮箱 ===")
        System.out.println("新邮箱: $email")
        System.out.println("验证码: ***")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()
                if (token != null) {
                    val loginRepository = LoginRepository(this@AccountCenterActivity)

                    System.out.println("邮箱更新功能需要后端支持验证码验证")

                    withContext(Dispatchers.Main) {
                        showEmailUpdateUnavailable()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showLoginRequired()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showEmailUpdateFailure(e)
                }
            }
        }
    }

    /**
     * Sends the token, new password and code through changePassword on the IO dispatcher; one of
     * three action objects then runs on the main thread, for a returned result, a missing login or
     * a thrown exception. The password and code appear masked in the log lines.
     */
    private fun updatePasswordField(password: String, emailCode: String) {
        System.out.println("=== 开始更新密码 ===")
        System.out.println("新密码: ***")
        System.out.println("验证码: ***")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()
                if (token != null) {
                    val loginRepository = LoginRepository(this@AccountCenterActivity)

                    // 调用 changePassword 方法
                    val result = loginRepository.changePassword(token, password, emailCode)

                    withContext(Dispatchers.Main) {
                        PasswordUpdateResultAction(result, this@AccountCenterActivity).run()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        PasswordLoginRequiredAction(this@AccountCenterActivity).run()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    PasswordUpdateFailureAction(this@AccountCenterActivity, e).run()
                }
            }
        }
    }

    /**
     * The button is disabled and shows "发送中..." before the request starts, so further taps do
     * nothing while it runs; each outcome handler receives the button, which stays disabled here
     * until one of them changes it.
     */
    private fun sendUpdateEmailCode(tvGetCode: TextView) {
        tvGetCode.isEnabled = false
        tvGetCode.text = "发送中..."

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()
                if (token == null) {
                    withContext(Dispatchers.Main) {
                        showLoginRequiredForEmailCode(tvGetCode)
                    }
                    return@launch
                }

                val loginRepository = LoginRepository(this@AccountCenterActivity)
                val result = loginRepository.sendUpdateEmailCode(token)

                withContext(Dispatchers.Main) {
                    handleSendUpdateEmailCodeResult(result, tvGetCode)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    handleSendEmailCodeFailure(e, tvGetCode)
                }
            }
        }
    }

    /**
     * Same flow as sendUpdateEmailCode, but the outcome goes to package-level functions that take
     * the activity; internal so other code in the module can call it.
     */
    internal fun sendChangePasswordCode(tvGetCode: TextView) {
        tvGetCode.isEnabled = false
        tvGetCode.text = "发送中..."

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()
                if (token == null) {
                    withContext(Dispatchers.Main) {
                        sendChangePasswordCodeLoginRequired(this@AccountCenterActivity, tvGetCode)
                    }
                    return@launch
                }

                val loginRepository = LoginRepository(this@AccountCenterActivity)
                val result = loginRepository.sendChangePasswordCode(token)

                withContext(Dispatchers.Main) {
                    sendChangePasswordCodeResult(result, this@AccountCenterActivity, tvGetCode)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    sendChangePasswordCodeError(this@AccountCenterActivity, e, tvGetCode)
                }
            }
        }
    }

    /**
     * Same visibility and eye-toggle set-up as setupPasswordInput, with llEmail kept hidden; the
     * code request goes through sendDeleteCodeIfEmailSet in a main-thread coroutine.
     */
    private fun setupDeleteAccountInput(
        etPassword: EditText,
        etPasswordAgain: EditText,
        tvShowPassword: ImageView,
        tvShowPasswordAgain: ImageView,
        llEmailCode: LinearLayout,
        etEmailCode: EditText,
        tvGetCode: TextView,
        etEmail: EditText,
        llEmail: LinearLayout
    ) {
        etPassword.visibility = View.VISIBLE
        etPasswordAgain.visibility = View.VISIBLE
        tvShowPassword.visibility = View.VISIBLE
        tvShowPasswordAgain.visibility = View.VISIBLE
        llEmail.visibility = View.GONE
        llEmailCode.visibility = View.VISIBLE
        etEmailCode.visibility = View.VISIBLE
        tvGetCode.visibility = View.VISIBLE

        etPassword.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        etPasswordAgain.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        etEmailCode.inputType = InputType.TYPE_CLASS_NUMBER

        var isPasswordVisible = false
        tvShowPassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvShowPassword.setImageResource(R.drawable.ic_login_hide_24)
            } else {
                etPassword.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvShowPassword.setImageResource(R.drawable.ic_login_appear_24)
            }
            etPassword.setSelection(etPassword.text.length)
        }

        var isPasswordAgainVisible = false
        tvShowPasswordAgain.setOnClickListener {
            isPasswordAgainVisible = !isPasswordAgainVisible
            if (isPasswordAgainVisible) {
                etPasswordAgain.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvShowPasswordAgain.setImageResource(R.drawable.ic_login_hide_24)
            } else {
                etPasswordAgain.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvShowPasswordAgain.setImageResource(R.drawable.ic_login_appear_24)
            }
            etPasswordAgain.setSelection(etPasswordAgain.text.length)
        }

        tvGetCode.setOnClickListener {
            val authManager = AuthManager.getInstance(this)
            lifecycleScope.launch {
                sendDeleteCodeIfEmailSet(authManager, tvGetCode)
            }
        }
    }

    /**
     * Same disable-then-request flow as the other code senders, but it carries an email, which
     * goes to both the repository call and the result handler.
     */
    internal fun sendDeleteCode(email: String, tvGetCode: TextView) {
        tvGetCode.isEnabled = false
        tvGetCode.text = "发送中..."

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()
                if (token == null) {
                    withContext(Dispatchers.Main) {
                        sendDeleteCodeLoginRequired(this@AccountCenterActivity, tvGetCode)
                    }
                    return@launch
                }

                val loginRepository = LoginRepository(this@AccountCenterActivity)
                val result = loginRepository.sendDeleteCode(token, email)

                withContext(Dispatchers.Main) {
                    sendDeleteCodeResult(result, this@AccountCenterActivity, email, tvGetCode)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    sendDeleteCodeError(this@AccountCenterActivity, e, tvGetCode)
                }
            }
        }
    }

    // 显示注销账号确认对话框
    internal fun showDeleteAccountConfirmDialog(
        password: String,
        email: String,
        emailCode: String,
        bottomSheetDialog: BottomSheetDialog
    ) {
        // Uses the platform AlertDialog rather than the AppCompat one used for logout; cancelling
        // closes only this dialog and leaves the sheet with its entries.
        android.app.AlertDialog.Builder(this)
            .setTitle("确认删除账号")
            .setMessage("此操作将永久删除您的账号和所有数据，且无法恢复！\n\n请确认您要删除账号。")
            .setPositiveButton("确认删除") { _, _ ->
                deleteAccount(password, email, emailCode)
                // deleteAccount returns as soon as its coroutine is launched, so the sheet closes
                // before the server replies.
                bottomSheetDialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .create()
            .show()
    }

    // 执行删除账号
    private fun deleteAccount(password: String, email: String, emailCode: String) {
        System.out.println("=== 开始删除账号 ===")
        System.out.println("邮箱: $email")
        System.out.println("验证码: ***")

        // The token check and the repository call both run on IO; handleDeleteAccountResult gets
        // authManager along with the result, and a thrown exception goes to
        // showDeleteAccountError.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()

                if (token == null) {
                    withContext(Dispatchers.Main) {
                        showLoginRequiredToast()
                    }
                    return@launch
                }

                val loginRepository = LoginRepository(this@AccountCenterActivity)
                val result = loginRepository.deleteAccount(token, password, email, emailCode)

                withContext(Dispatchers.Main) {
                    handleDeleteAccountResult(result, authManager)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showDeleteAccountError(e)
                }
            }
        }
    }

    /**
     * Shows the seconds left on the button for 60000 ms with 1000 ms ticks, e.g. "59s", then
     * re-enables it. A timer still running is cancelled first, so onDestroy's cancel of the
     * latest one stops them all.
     */
    internal fun startCountdown(tvGetCode: TextView) {
        countdownTimer?.cancel()
        val countDownTimer = CountdownTimer(tvGetCode)
        countdownTimer = countDownTimer

        tvGetCode.isEnabled = false
        countDownTimer.start()
    }

    /**
     * Maps fieldType to one named argument of updateUserProfile, so "school" sends only school =
     * newValue. An unknown type becomes Result.failure without a request and shows the failure
     * toast. On success the field's label goes into the toast and loadUserData redisplays the
     * profile; a null token only logs.
     */
    private fun updateUserField(fieldType: String, newValue: String) {
        System.out.println("=== 开始更新用户字段 ===")
        System.out.println("字段类型: $fieldType")
        System.out.println("新值: $newValue")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()

                System.out.println("Token获取成功: ${token?.let { "***" }}...")

                if (token != null) {
                    val loginRepository = LoginRepository(this@AccountCenterActivity)

                    System.out.println("开始调用后端API更新字段...")
                    val result = when (fieldType) {
                        "nickname" -> loginRepository.updateUserProfile(
                            token,
                            nickname = newValue
                        )

                        "bio" -> loginRepository.updateUserProfile(token, bio = newValue)
                        "gender" -> loginRepository.updateUserProfile(token, gender = newValue)
                        "birthday" -> loginRepository.updateUserProfile(token, birthday = newValue)
                        "location" -> loginRepository.updateUserProfile(token, location = newValue)
                        "occupation" -> loginRepository.updateUserProfile(
                            token,
                            occupation = newValue
                        )
                        "school" -> loginRepository.updateUserProfile(token, school = newValue)
                        "phone" -> loginRepository.updateUserProfile(token, phone = newValue)
                        else -> {
                            System.out.println("未知的字段类型: $fieldType")
                            Result.failure(Exception("未知的字段类型: $fieldType"))
                        }
                    }

                    System.out.println("后端API调用结果: ${if (result.isSuccess) "成功" else "失败"}")
                    if (result.isFailure) {
                        val error = result.exceptionOrNull()
                        System.out.println("错误信息: ${error?.message}")
                    }

                    // fold runs on the main thread here, so both branches can show toasts and
                    // touch views directly.
                    withContext(Dispatchers.Main) {
                        result.fold(
                            onSuccess = {
                                val displayName = when (fieldType) {
                                    "nickname" -> "昵称"
                                    "bio" -> "个人简介"
                                    "gender" -> "性别"
                                    "birthday" -> "生日"
                                    "email" -> "邮箱"
                                    "phone" -> "手机号"
                                    "location" -> "地区"
                                    "occupation" -> "职业"
                                    "school" -> "学校"
                                    else -> fieldType
                                }
                                Toast.makeText(
                                    this@AccountCenterActivity,
                                    "${displayName}更新成功",
                                    Toast.LENGTH_SHORT
                                ).show()

                                // 重新加载用户信息
                                loadUserData()
                            },
                            onFailure = { exception ->
                                Toast.makeText(
                                    this@AccountCenterActivity,
                                    "更新失败: ${exception.message}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        )
                    }
                } else {
                    System.out.println("Token为空，无法更新")
                }
            } catch (e: Exception) {
                System.out.println("更新过程中发生异常: ${e.message}")
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    // Exceptions thrown during the call skip the fold and are reported through
                    // UserUpdateFailureAction.
                    UserUpdateFailureAction(this@AccountCenterActivity, e).run()
                }
            }
        }
    }

    /**
     * Loads the avatar URL stored in AuthManager into both views, cropped to a circle, with
     * no_images as placeholder and error image; a null or empty URL shows the default instead.
     * Glide may serve its cached image for an unchanged URL, which forceRefreshAvatar works
     * around.
     */
    internal fun loadUserAvatar() {
        val authManager = AuthManager.getInstance(this)
        lifecycleScope.launch {
            val avatarUrl = authManager.getAvatarUrl()
            if (!avatarUrl.isNullOrEmpty()) {
                Glide.with(this@AccountCenterActivity)
                    .load(avatarUrl)
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.no_images)
                    .error(R.drawable.no_images)
                    .into(ivAvatar)

                Glide.with(this@AccountCenterActivity)
                    .load(avatarUrl)
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.no_images)
                    .error(R.drawable.no_images)
                    .into(ivAvatarAgain)
            } else {
                loadDefaultAvatar()
            }
        }
    }

    /**
     * Any exception from Glide is swallowed, leaving the views as they were.
     */
    internal fun loadDefaultAvatar() {
        try {
            Glide.with(this)
                .load(R.drawable.no_images)
                .centerCrop()
                .circleCrop()
                .into(ivAvatar)

            Glide.with(this)
                .load(R.drawable.no_images)
                .centerCrop()
                .circleCrop()
                .into(ivAvatarAgain)
        } catch (e: Exception) {
            // 忽略错误
        }
    }

    /**
     * Appends t=<millis>, using & when the URL already has a query: "a.jpg" becomes "a.jpg?t=123"
     * and "a.jpg?s=2" becomes "a.jpg?s=2&t=123". The same millis go into the Glide signature, so
     * neither cache layer returns the old picture. A null URL loads nothing and keeps the current
     * image.
     */
    internal fun forceRefreshAvatar() {
        val authManager = AuthManager.getInstance(this)
        lifecycleScope.launch {
            val avatarUrl = authManager.getAvatarUrl()
            avatarUrl?.let {
                val timestamp = System.currentTimeMillis()
                val separator = if (it.contains("?")) "&" else "?"
                val refreshedUrl = "${it}${separator}t=${timestamp}"

                Glide.with(this@AccountCenterActivity)
                    .load(refreshedUrl)
                    .centerCrop()
                    .circleCrop()
                    .signature(ObjectKey(timestamp))
                    .placeholder(R.drawable.no_images)
                    .error(R.drawable.no_images)
                    .into(ivAvatar)

                Glide.with(this@AccountCenterActivity)
                    .load(refreshedUrl)
                    .centerCrop()
                    .circleCrop()
                    .signature(ObjectKey(timestamp))
                    .placeholder(R.drawable.no_images)
                    .error(R.drawable.no_images)
                    .into(ivAvatarAgain)
            }
        }
    }

    /**
     * Runs each time the screen returns to the foreground, for example after the image picker or
     * another activity, so avatar and profile are reloaded then too.
     */
    override fun onResume() {
        super.onResume()
        loadUserAvatar()
        loadUserData()
    }

    private fun setupAvatarClickListener() {
        llPersonalInfoAvatar.setOnClickListener {
            openImagePicker()
        }
    }

    /**
     * Each row passes its field type, its label and the text it currently shows, so the current
     * value is the displayed one: masked for phone, "未设置" when empty. Location ignores its shown
     * text and starts locating; password and delete_account pass fixed texts.
     */
    private fun setupPersonalInfoClickListeners() {
        llPersonalInfoName.setOnClickListener {
            showModifyDialog("nickname", "昵称", tvPersonalInfoNickname.text.toString())
        }
        llPersonalInfoBio.setOnClickListener {
            showModifyDialog("bio", "个人简介", tvPersonalInfoBio.text.toString())
        }
        llPersonalInfoGender.setOnClickListener {
            showModifyDialog("gender", "性别", tvPersonalInfoGender.text.toString())
        }
        llPersonalInfoBirthday.setOnClickListener {
            showModifyDialog("birthday", "生日", tvPersonalInfoBirthday.text.toString())
        }
        llPersonalInfoLocation.setOnClickListener {
            startLocationAndShowDialog()
        }
        llPersonalInfoOccupation.setOnClickListener {
            showModifyDialog("occupation", "职业", tvPersonalInfoOccupation.text.toString())
        }
        llPersonalInfoSchool.setOnClickListener {
            showModifyDialog("school", "学校", tvPersonalInfoSchool.text.toString())
        }
        llPersonalInfoPhone.setOnClickListener {
            showModifyDialog("phone", "手机号", tvPersonalInfoPhone.text.toString())
        }

        // These three rows are looked up here and not kept as fields.
        findViewById<LinearLayout>(R.id.ll_personal_info_email).setOnClickListener {
            showModifyDialog("email", "邮箱", tvPersonalInfoEmail.text.toString())
        }
        findViewById<LinearLayout>(R.id.ll_personal_info_password).setOnClickListener {
            showModifyDialog("password", "密码", "******")
        }

        findViewById<LinearLayout>(R.id.ll_personal_info_logout).setOnClickListener {
            showModifyDialog("delete_account", "账号注销", "此操作不可逆")
        }
    }

    /**
     * Pull-to-refresh fetches from the server through refreshUserData rather than calling
     * loadUserData.
     */
    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            System.out.println("=== 下拉刷新触发 ===")
            refreshUserData()
        }
    }

    /**
     * The picker accepts any image MIME type; if launching throws, for example when no app can
     * handle the request, a toast is shown instead.
     */
    private fun openImagePicker() {
        try {
            imagePickerLauncher.launch("image/*")
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开图片选择器", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the picked image to a cache file inside this main-thread coroutine, then runs the
     * package-level uploadAvatarWithOkHttp, imported as uploadAvatarFile, on IO. A null file or
     * any exception ends with a toast.
     */
    private fun handleSelectedImage(uri: Uri) {
        lifecycleScope.launch {
            try {
                Toast.makeText(this@AccountCenterActivity, "正在上传头像...", Toast.LENGTH_SHORT).show()

                val file = uriToFile(uri)
                if (file != null) {
                    withContext(Dispatchers.IO) { uploadAvatarFile(file) }
                } else {
                    Toast.makeText(this@AccountCenterActivity, "图片处理失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@AccountCenterActivity, "上传失败: ${e.message}", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Writes to temp_avatar.jpg in cacheDir, so each pick overwrites the previous copy. If
     * openInputStream returns null, nothing is copied and the emptied file is still returned; an
     * exception returns null.
     */
    private fun uriToFile(uri: Uri): File? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            val file = File(cacheDir, "temp_avatar.jpg")
            val outputStream = FileOutputStream(file)

            inputStream?.use { input ->
                outputStream.use { output ->
                    input.copyTo(output)
                }
            }
            file
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Posts the file as multipart part "avatar" typed image/jpeg, with a Bearer token, using a new
     * client with 30-second connect, read and write timeouts. With a 2xx status a true success
     * flag refreshes avatar and profile, a false one shows the server's message, and a body that
     * fails to parse is still reported as a success.
     */
    private fun uploadAvatarWithOkHttp(file: File) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val authManager = AuthManager.getInstance(this@AccountCenterActivity)
                val token = authManager.getAccessToken()
                if (token == null) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@AccountCenterActivity, "请先登录", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                val client = OkHttpClient.Builder()
                    .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                val requestBody = file.asRequestBody("image/jpeg".toMediaType())
                val multipartBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("avatar", file.name, requestBody)
                    .build()

                val request = Request.Builder()
                    .url(ApiConstants.USER_AVATAR)
                    .header("Authorization", "Bearer $token")
                    .post(multipartBody)
                    .build()

                // execute() blocks until the reply arrives, which is why this runs on the IO
                // dispatcher.
                val response = client.newCall(request).execute()
                // The body can be read only once and is read here, off the main thread, before
                // switching to it.
                val responseBody = response.body?.string()

                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        // A null body makes fromJson return null, so reading success throws and
                        // lands in this catch, which treats the upload as successful.
                        try {
                            val avatarUploadResponse =
                                Gson().fromJson(responseBody, AvatarUploadResponse::class.java)
                            if (avatarUploadResponse.success) {
                                Toast.makeText(
                                    this@AccountCenterActivity,
                                    "头像更新成功",
                                    Toast.LENGTH_SHORT
                                ).show()
                                forceRefreshAvatar()
                                loadUserData()
                            } else {
                                Toast.makeText(
                                    this@AccountCenterActivity,
                                    "头像更新失败: ${avatarUploadResponse.message}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@AccountCenterActivity, "头像更新成功", Toast.LENGTH_SHORT)
                                .show()
                            forceRefreshAvatar()
                            loadUserData()
                        }
                    } else {
                        // Non-2xx replies show only the HTTP status code, such as "头像更新失败: 500".
                        Toast.makeText(
                            this@AccountCenterActivity,
                            "头像更新失败: ${response.code}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Network and I/O exceptions, timeouts included, end here with a toast.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@AccountCenterActivity,
                        "保存失败: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    // 头像上传结果（AvatarUpload.kt 调用）
    internal fun onNullFile() = AvatarUploadNullFileAction(this).run()

    internal fun onNotLoggedIn() = AvatarUploadLoginRequiredAction(this).run()

    internal fun onAvatarUploaded() = AvatarUploadSuccessAction(this).run()

    internal fun onAvatarUrlMissing() = AvatarUploadParseFailureAction(this).run()

    /**
     * Hands the raw OkHttp Response of a failed upload to its action object.
     */
    internal fun onUploadFailed(response: Response) =
        AvatarUploadResponseFailureAction(this, response).run()

    internal fun onUploadError(e: Exception) = AvatarUploadExceptionAction(this, e).run()

    // 开始定位并显示对话框
    private fun startLocationAndShowDialog() {
        // 先显示定位对话框
        showModifyDialog("location", "地区", "正在定位中...")

        // 检查定位权限
        if (checkLocationPermission()) {
            // The sheet was shown first, so currentLocationEditText exists before any callback;
            // without the permission, onRequestPermissionsResult starts locating after the grant.
            startLocation()
        } else {
            requestLocationPermission()
        }
    }

    // 检查定位权限
    private fun checkLocationPermission(): Boolean {
        // Only fine location is checked, so a coarse-only grant counts as not granted.
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    // 请求定位权限
    private fun requestLocationPermission() {
        // The answer arrives in onRequestPermissionsResult under request code 1001.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    // 开始定位
    private fun startLocation() {
        // A second start while one is pending returns here without creating another
        // LocationManager, though the newest sheet's text box still receives the result.
        if (isLocationRequested) {
            return
        }
        isLocationRequested = true
        // 初始化定位管理器
        locationManager = LocationManager(
            context = this,
            onLocationUpdate = { status ->
                currentLocationEditText?.hint = status
            },
            onLocationDataUpdate = { location ->
                val address = formatLocationAddress(location)
                currentLocationEditText?.setText(address)
                currentLocationEditText?.hint = "定位成功，请稍后"
                isLocationRequested = false
            }
        )

        // 启动定位
        locationManager?.startLocation()

        // 设置30秒超时
        Handler(Looper.getMainLooper()).postDelayed({
            // The delayed post is not cancelled when a result arrives, so this flag check is what
            // keeps it from overwriting a found address's hint after 30 000 ms.
            if (isLocationRequested) {
                currentLocationEditText?.hint = "定位超时，请手动输入"
                isLocationRequested = false
            }
        }, 30000)

    }

    // 格式化地址显示
    private fun formatLocationAddress(location: LocationData): String {
        // City and district are joined without a separator, so "A" and "B" give "AB"; with one
        // empty the other stands alone, and with both empty the result is "", which makes the
        // confirm button show its "请选择地区" toast.
        val city = location.city
        val district = location.district

        return when {
            city.isNotEmpty() && district.isNotEmpty() -> {
                "$city$district"
            }
            city.isNotEmpty() -> city
            district.isNotEmpty() -> district
            else -> ""
        }
    }

    // 处理权限请求结果
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                // An empty grantResults, which Android delivers when the request is interrupted,
                // counts as a denial; only index 0 is read because one permission was requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocation()
                } else {
                    currentLocationEditText?.hint = "定位权限被拒绝，请手动输入"
                    Toast.makeText(this, "需要定位权限才能自动获取地址", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Cancels the latest countdown, destroys any LocationManager and calls cleanup on the
     * TokenManager; the collector coroutine from initTokenManager is cancelled with lifecycleScope
     * at the same time.
     */
    override fun onDestroy() {
        super.onDestroy()
        countdownTimer?.cancel()
        locationManager?.destroy()

        val tokenManager = TokenManager.getInstance(this)
        tokenManager.cleanup()
    }
}

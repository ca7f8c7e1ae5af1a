/*
 * Runs a registration form that binds its views either from this activity's own layout in onCreate
 * or from a view handed in by a host through initViewsForBottomSheet. Both paths must call
 * bindViews before anything else touches the lateinit views, and then setupClickListeners, which
 * passes the typed values to RegisterViewModel. The view model's registerState and countdown
 * LiveData feed handleRegisterState and showCountdown, which update the register button, the code
 * button and the toasts. isBottomSheet decides whether closing finishes the activity or hides the
 * enclosing bottom sheet, and which Context shows toasts. A local 60-second CountDownTimer,
 * guarded by isCountdownRunning, throttles code requests.
 */
package com.welrotro.release.ui.home

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.welrotro.release.R
import com.welrotro.release.common.token.RegisterResult
import com.welrotro.release.common.token.RegisterState
import com.welrotro.release.common.token.RegisterViewModel

/**
 * 注册页面
 * 既可作为独立页面启动，也可只用其底部弹窗方法绑定 activity_register 布局（登录弹窗中的“创建账号”）
 */
class RegisterActivity : AppCompatActivity() {

    /**
     * Lets a host react to a successful registration; when one is set, handleRegisterState calls
     * it instead of finishing the page.
     */
    interface RegisterCallback {
        fun onRegisterSuccess()
    }

    /**
     * Nullable because the sheet path builds it directly instead of through ViewModelProvider;
     * every use goes through ?., so calls made before either init path do nothing.
     */
    private var registerViewModel: RegisterViewModel? = null
    private var registerCallback: RegisterCallback? = null

    // 当前所在的界面：页面本身或弹窗的视图
    private var isBottomSheet = false

    /**
     * Each password field has its own flag, flipped on every tap of its eye icon; both fields
     * start hidden.
     */
    private var isPasswordVisible = false
    private var isPasswordAgainVisible = false

    /**
     * True from CODE_SENT until the timer's onFinish. While it is set, taps on the code button
     * send nothing, and an ERROR state leaves the code button's text and disabled state alone.
     */
    private var isCountdownRunning = false
    private var countdownTimer: CountDownTimer? = null

    /**
     * Reading any of these before bindViews throws UninitializedPropertyAccessException, so both
     * init paths bind first.
     */
    private lateinit var ivBack: ImageView
    private lateinit var etAccount: EditText
    private lateinit var etEmail: EditText
    private lateinit var etEmailCode: EditText
    private lateinit var tvRegisterCode: TextView
    private lateinit var etPassword: EditText
    private lateinit var etPasswordAgain: EditText
    private lateinit var tvShowPassword: ImageView
    private lateinit var tvShowPasswordAgain: ImageView
    private lateinit var llRegisterButton: LinearLayout
    private lateinit var tvRegisterText: TextView
    private lateinit var tvGoLogin: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        registerViewModel = ViewModelProvider(this)[RegisterViewModel::class.java]

        // The decor view contains the inflated activity_register layout, so the same ids resolve
        // here as in a sheet's view.
        bindViews(window.decorView)
        // Attaches the eye-icon listeners to the password fields bound just above.
        setupPasswordToggleForBottomSheet(window.decorView)
        setupClickListeners()

        // These observers are tied to this activity's lifecycle, so they stop receiving updates
        // once it is destroyed.
        registerViewModel?.registerState?.observe(this) { handleRegisterState(it) }
        registerViewModel?.countdown?.observe(this) { showCountdown(it) }
    }

    fun setRegisterCallback(callback: RegisterCallback) {
        this.registerCallback = callback
    }

    // Binds the register form inside a bottom sheet; this instance is never started, so the view
    // model comes from the Application and the LiveData are observed without a lifecycle
    fun initViewsForBottomSheet(view: View) {
        // Set before binding and before the listeners are attached, so the back action and
        // toastContext take the sheet branch.
        isBottomSheet = true
        bindViews(view)

        // Keeps an existing view model if this method runs more than once on the same instance.
        if (registerViewModel == null) {
            registerViewModel = RegisterViewModel(view.context.applicationContext as Application)
        }

        setupClickListeners()

        // observeForever registers without a lifecycle owner, so updates keep reaching this form
        // for as long as the view model emits them.
        registerViewModel?.registerState?.observeForever(Observer { handleRegisterState(it) })
        registerViewModel?.countdown?.observeForever(Observer { showCountdown(it) })
    }

    private fun bindViews(view: View) {
        ivBack = view.findViewById(R.id.iv_back)
        etAccount = view.findViewById(R.id.et_register_account)
        etEmail = view.findViewById(R.id.et_register_email)
        etEmailCode = view.findViewById(R.id.et_register_email_code)
        tvRegisterCode = view.findViewById(R.id.tv_register_code)
        etPassword = view.findViewById(R.id.et_register_password)
        etPasswordAgain = view.findViewById(R.id.et_register_password_again)
        tvShowPassword = view.findViewById(R.id.tv_register_show_password)
        tvShowPasswordAgain = view.findViewById(R.id.tv_register_show_password_again)
        llRegisterButton = view.findViewById(R.id.ll_register_button)
        tvRegisterText = view.findViewById(R.id.tv_register_register)
        tvGoLogin = view.findViewById(R.id.tv_go_login)
    }

    /**
     * Each tap flips the matching flag and reapplies the input type, so the two fields toggle
     * independently.
     */
    fun setupPasswordToggleForBottomSheet(view: View) {
        tvShowPassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            togglePassword(etPassword, tvShowPassword, isPasswordVisible)
        }
        tvShowPasswordAgain.setOnClickListener {
            isPasswordAgainVisible = !isPasswordAgainVisible
            togglePassword(etPasswordAgain, tvShowPasswordAgain, isPasswordAgainVisible)
        }
    }

    /**
     * Changing inputType can move the caret, so setSelection puts it back after the last
     * character; the icon shows the action the next tap will perform.
     */
    private fun togglePassword(editText: EditText, toggle: ImageView, visible: Boolean) {
        if (visible) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            toggle.setImageResource(R.drawable.ic_login_hide_24)
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            toggle.setImageResource(R.drawable.ic_login_appear_24)
        }
        editText.setSelection(editText.text.length)
    }

    private fun setupClickListeners() {
        // 返回与“去登录”都回到登录界面：页面关闭自己，弹窗收起（BottomSheetDialog 随之关闭）
        val back = View.OnClickListener {
            // In a sheet, the Material sheet container is found by its library id from the root of
            // the bound views, and setting STATE_HIDDEN on its behaviour closes it.
            if (!isBottomSheet) finish()
            else BottomSheetBehavior.from(ivBack.rootView.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet))
                .state = BottomSheetBehavior.STATE_HIDDEN
        }
        ivBack.setOnClickListener(back)
        tvGoLogin.setOnClickListener(back)

        // A request is skipped while the countdown runs; the email is trimmed before it is sent.
        tvRegisterCode.setOnClickListener {
            if (!isCountdownRunning) {
                registerViewModel?.sendVerificationCode(etEmail.text.toString().trim())
            }
        }

        // The passwords are passed untrimmed, so leading or trailing spaces remain part of them,
        // while the account, email and code are trimmed.
        llRegisterButton.setOnClickListener {
            registerViewModel?.register(
                etAccount.text.toString().trim(),
                etPassword.text.toString(),
                etPasswordAgain.text.toString(),
                etEmail.text.toString().trim(),
                etEmailCode.text.toString().trim()
            )
        }
    }

    /**
     * The instance used for a sheet is never started, so toasts use a bound view's context there
     * instead of this.
     */
    private fun toastContext(): Context = if (isBottomSheet) tvRegisterText.context else this

    /**
     * LOADING disables the register button, and SUCCESS or ERROR enables it again and restores its
     * label. For a code request, SENDING_CODE disables the code button and CODE_SENT starts the
     * local countdown.
     */
    private fun handleRegisterState(result: RegisterResult) {
        when (result.state) {
            RegisterState.LOADING -> {
                llRegisterButton.isEnabled = false
                tvRegisterText.text = "注册中..."
            }
            RegisterState.SUCCESS -> {
                llRegisterButton.isEnabled = true
                tvRegisterText.text = "注册"
                Toast.makeText(toastContext(), result.message ?: "注册成功", Toast.LENGTH_SHORT).show()
                // LiveData hands its latest value to every new observer, so the view model is
                // asked to reset the state once a success has been shown.
                registerViewModel?.resetRegisterState()
                // The callback takes precedence. Without one, a standalone page finishes, while a
                // sheet stays open.
                if (registerCallback != null) {
                    registerCallback?.onRegisterSuccess()
                } else if (!isBottomSheet) {
                    finish()
                }
            }
            RegisterState.ERROR -> {
                llRegisterButton.isEnabled = true
                tvRegisterText.text = "注册"
                // While the countdown runs, its timer controls the code button, so an error does
                // not re-enable the button early.
                if (!isCountdownRunning) {
                    tvRegisterCode.isEnabled = true
                    tvRegisterCode.text = "获取验证码"
                }
                Toast.makeText(toastContext(), result.message ?: "注册失败", Toast.LENGTH_SHORT).show()
            }
            RegisterState.SENDING_CODE -> {
                tvRegisterCode.isEnabled = false
                tvRegisterCode.text = "发送中..."
            }
            RegisterState.CODE_SENT -> {
                startCountdown()
                Toast.makeText(toastContext(), result.message ?: "验证码已发送", Toast.LENGTH_SHORT).show()
            }
            // Only the button is re-enabled; its label is left as the previous state set it.
            RegisterState.IDLE -> {
                llRegisterButton.isEnabled = true
            }
        }
    }

    /**
     * Zero or negative values change nothing, leaving the code button as the timer or a state
     * handler last set it.
     */
    private fun showCountdown(seconds: Int) {
        if (seconds > 0) {
            tvRegisterCode.isEnabled = false
            tvRegisterCode.text = "${seconds}s"
        }
    }

    /**
     * Cancelling the previous timer first means a repeated CODE_SENT restarts from 60 s instead of
     * leaving two timers writing the label. Ticks come every 1000 ms, and integer division
     * truncates, so 59 400 ms left shows as "59s".
     */
    private fun startCountdown() {
        countdownTimer?.cancel()
        isCountdownRunning = true
        tvRegisterCode.isEnabled = false

        countdownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvRegisterCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                isCountdownRunning = false
                tvRegisterCode.isEnabled = true
                tvRegisterCode.text = "重新发送"
            }
        }
        countdownTimer?.start()
    }

    /**
     * Stops the timer so it does not keep updating views after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countdownTimer?.cancel()
    }
}

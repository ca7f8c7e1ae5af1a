/*
 * Runs a login screen that signs a user in with account and password or, when the account field
 * holds an e-mail address, with a code sent to that address. Views are bound either from the
 * activity's own layout in onCreate or from a bottom sheet view passed to initViewsForBottomSheet.
 * Both paths wire click handlers that read the same fields and call the same LoginViewModel. A
 * LoginState flow from that view model drives the UI: the observers disable buttons while work is
 * pending, show toasts, report to loginCallback and start the 60-second resend countdown once a
 * code is sent. The lateinit view fields must be bound before any listener or observer touches
 * them.
 */
package com.welrotro.release.ui.home

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.welrotro.release.R
import com.welrotro.release.common.token.LoginState
import com.welrotro.release.common.token.LoginViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.launch

/**
 * Implements RegisterActivity.RegisterCallback so a register form shown in a bottom sheet can
 * report success back through onRegisterSuccess.
 */
class LoginActivity : AppCompatActivity(), RegisterActivity.RegisterCallback {
    
    /**
     * Nullable because the bottom sheet path may create it in initViewsForBottomSheet;
     * performLogin stops with a message while it is null, and the observers collect nothing.
     */
    private var loginViewModel: LoginViewModel? = null
    
    /**
     * Fixed at true, so both binding paths add the underline flag to the find-password and
     * create-account texts.
     */
    private val showUnderline = true

    /**
     * Mask state of etPassword; each toggle tap flips it and then sets the matching input type and
     * icon, so the flag and the field must change together.
     */
    private var isPasswordVisible = false

    /** The label showButtonMessage restores, kept while a message is on the button. */
    private var loginButtonLabel: String? = null
    
    /**
     * Set by startCountdown and cleared by onFinish or stopCountdown; while true, taps on the code
     * button send nothing.
     */
    private var isCountdownRunning = false
    /**
     * Kept so a new countdown or onDestroy can cancel the running timer.
     */
    private var countdownTimer: CountDownTimer? = null

    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: ImageView
    private lateinit var etAccount: EditText
    private lateinit var llPassword: LinearLayout
    private lateinit var llEmailCode: LinearLayout
    private lateinit var tvFindPassword: TextView
    private lateinit var tvCreateAccount: TextView
    private lateinit var tvShowPassword: ImageView
    private lateinit var etPassword: EditText

    /**
     * Its first child must be the TextView holding the button label, because performLogin and both
     * observers read it with getChildAt(0).
     */
    internal lateinit var llLoginLogin: LinearLayout

    private var registerBottomSheetDialog: BottomSheetDialog? = null

    private lateinit var etEmailCode: EditText
    internal lateinit var tvLoginCode: TextView

    /**
     * Receives login outcomes from the observers; while null, results appear only as toasts and
     * button text.
     */
    internal var loginCallback: LoginCallback? = null

    interface LoginCallback {
        fun onLoginSuccess()
        fun onLoginFailure(message: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Obtained before setupLoginObserver runs, since that method observes nothing while
        // loginViewModel is null.
        loginViewModel = ViewModelProvider(this)[LoginViewModel::class.java]

        setupStatusBar()
        
        // Must run before every listener setup below, because they all read the lateinit view
        // fields bound here.
        initViews()
        
        setupAccountInputListener()
        
        setupPasswordToggle()
        
        setupCreateAccountClickListener()
        
        setupFindPasswordClickListener()
        
        setupGetCodeClickListener()
        
        setupLoginObserver()
    }

    private fun setupStatusBar() {
        // Lets content draw behind the system bars; the insets listener below then pads the root
        // by the bar sizes so the form is not hidden under them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val rootLayout = findViewById<View>(R.id.rootLayout)
        val windowInsetsController = WindowCompat.getInsetsController(window, rootLayout)
        // Dark status bar icons, suited to a light background behind the bar.
        windowInsetsController.isAppearanceLightStatusBars = true
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // Returned unconsumed so child views still receive the same insets.
            insets
        }
    }

    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        etAccount = findViewById(R.id.et_account)
        llPassword = findViewById(R.id.ll_password)
        llEmailCode = findViewById(R.id.ll_email_code)
        tvFindPassword = findViewById(R.id.tv_find_password)
        tvCreateAccount = findViewById(R.id.tv_create_account)
        tvShowPassword = findViewById(R.id.tv_show_password)
        etPassword = findViewById(R.id.et_password)
        llLoginLogin = findViewById(R.id.ll_login_login)
        
        etEmailCode = findViewById(R.id.et_email_code)
        tvLoginCode = findViewById(R.id.tv_login_code)
        
        // The form opens in password mode and stays there until the account text becomes an e-mail
        // address.
        llPassword.visibility = View.VISIBLE
        llEmailCode.visibility = View.GONE
        
        if (showUnderline) {
            // OR-ing keeps any paint flags the view already has and only adds the underline.
            tvFindPassword.paintFlags = tvFindPassword.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            tvCreateAccount.paintFlags = tvCreateAccount.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        }
        
        // Called here rather than from onCreate because it needs llLoginLogin, which is bound just
        // above.
        setupLoginClickListener()
    }
    
    // An e-mail address switches the form from password login to code login
    private fun setupAccountInputListener() {
        etAccount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as empty text, which isEmail rejects, so the form falls
                // back to password mode.
                val input = s?.toString() ?: ""
                
                if (isEmail(input)) {
                    llPassword.visibility = View.GONE
                    llEmailCode.visibility = View.VISIBLE
                } else {
                    llPassword.visibility = View.VISIBLE
                    llEmailCode.visibility = View.GONE
                }
            }
        })
    }
    
    private fun isEmail(input: String): Boolean {
        // Empty input is rejected before the pattern runs.
        if (input.isEmpty()) return false
        return Patterns.EMAIL_ADDRESS.matcher(input).matches()
    }

    private fun setupPasswordToggle() {
        tvShowPassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvShowPassword.setImageResource(R.drawable.ic_login_hide_24)
            } else {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvShowPassword.setImageResource(R.drawable.ic_login_appear_24)
            }
            // Changing the input type can move the cursor; this puts it back after the last
            // character.
            etPassword.setSelection(etPassword.text.length)
        }
    }

    private fun setupCreateAccountClickListener() {
        tvCreateAccount.setOnClickListener {
            // In the activity path, creating an account opens RegisterActivity as its own screen;
            // the bottom sheet path shows a register sheet instead.
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
    }
    
    private fun setupFindPasswordClickListener() {
        tvFindPassword.setOnClickListener {
            // Only prints and logs the tap; no screen is opened.
            println("=== 点击了找回密码按钮 ===")
            Log.d("LoginActivity", "点击了找回密码按钮")
        }
    }
    
    // Binds the login form inside a bottom sheet layout instead of this activity's own content
    fun initViewsForBottomSheet(view: View) {
        // Rebinds the same fields to the sheet's views, so every later listener, observer and
        // countdown acts on the sheet, not on this activity's layout.
        ivBack = view.findViewById(R.id.iv_back)
        tvTitle = view.findViewById(R.id.tv_title)
        etAccount = view.findViewById(R.id.et_account)
        llPassword = view.findViewById(R.id.ll_password)
        llEmailCode = view.findViewById(R.id.ll_email_code)
        tvFindPassword = view.findViewById(R.id.tv_find_password)
        tvCreateAccount = view.findViewById(R.id.tv_create_account)
        tvShowPassword = view.findViewById(R.id.tv_show_password)
        etPassword = view.findViewById(R.id.et_password)
        llLoginLogin = view.findViewById(R.id.ll_login_login)
        
        etEmailCode = view.findViewById(R.id.et_email_code)
        tvLoginCode = view.findViewById(R.id.tv_login_code)
        
        // An existing view model is reused; otherwise one is scoped to the hosting activity when
        // the view's context is one, or built directly from the Application.
        if (loginViewModel == null) {
            if (view.context is AppCompatActivity) {
                loginViewModel = ViewModelProvider(view.context as AppCompatActivity)[LoginViewModel::class.java]
            } else {
                loginViewModel = LoginViewModel(view.context.applicationContext as Application)
            }
        }
        
        // Runs before the bottom sheet observer starts collecting, so the first state that
        // observer sees is the one resetLoginState leaves.
        loginViewModel?.resetLoginState()
        
        llPassword.visibility = View.VISIBLE
        llEmailCode.visibility = View.GONE
        
        // The bottom sheet always opens masked, and isPasswordVisible says so, so the first tap on
        // the toggle shows the password.
        isPasswordVisible = false
        etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        
        if (showUnderline) {
            tvFindPassword.paintFlags = tvFindPassword.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            tvCreateAccount.paintFlags = tvCreateAccount.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        }
        
        // These setups rely on the fields bound above and replace any click listeners those views
        // already had.
        setupCreateAccountClickListenerForBottomSheet()
        setupFindPasswordClickListenerForBottomSheet()
        setupLoginClickListenerForBottomSheet(view)
        setupGetCodeClickListenerForBottomSheet(view)
        setupLoginObserverForBottomSheet()
    }
    
    fun setupCreateAccountClickListenerForBottomSheet() {
        tvCreateAccount.setOnClickListener {
            // Inside the sheet, creating an account opens a second bottom sheet rather than
            // starting RegisterActivity.
            showRegisterBottomSheet()
        }
    }
    
    fun setupFindPasswordClickListenerForBottomSheet() {
        // An empty listener, so taps in the sheet do nothing.
        tvFindPassword.setOnClickListener {
        }
    }
    
    private fun showRegisterBottomSheet() {
        // Kept in a field so onRegisterSuccess can dismiss this dialog later.
        registerBottomSheetDialog = BottomSheetDialog(tvCreateAccount.context)
        val registerView = LayoutInflater.from(tvCreateAccount.context).inflate(R.layout.activity_register, null)
        registerBottomSheetDialog?.setContentView(registerView)
        
        initRegisterViewsForBottomSheet(registerView)
        
        registerBottomSheetDialog?.show()
    }
    
    private fun initRegisterViewsForBottomSheet(view: View) {
        // A RegisterActivity instance binds the inflated register views, with this activity as its
        // callback so a successful registration reaches onRegisterSuccess.
        val registerActivity = RegisterActivity()
        registerActivity.setRegisterCallback(this)
        registerActivity.initViewsForBottomSheet(view)
        registerActivity.setupPasswordToggleForBottomSheet(view)
    }
    
    fun setupAccountInputListenerForBottomSheet(view: View) {
        // Same e-mail check and row switching as setupAccountInputListener, applied to whatever
        // etAccount is bound to when this is called.
        etAccount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val input = s?.toString() ?: ""
                
                if (isEmail(input)) {
                    llPassword.visibility = View.GONE
                    llEmailCode.visibility = View.VISIBLE
                } else {
                    llPassword.visibility = View.VISIBLE
                    llEmailCode.visibility = View.GONE
                }
            }
        })
    }
    
    fun setupPasswordToggleForBottomSheet(view: View) {
        // Shares isPasswordVisible with the activity toggle, so both act on one mask state.
        tvShowPassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvShowPassword.setImageResource(R.drawable.ic_login_hide_24)
            } else {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvShowPassword.setImageResource(R.drawable.ic_login_appear_24)
            }
            etPassword.setSelection(etPassword.text.length)
        }
    }
    
    private fun setupLoginObserver() {
        // If the view model or its state is null, nothing is observed and the button never changes
        // from state updates.
        loginViewModel?.loginState?.let { state ->
            // The state flow never repeats a value, so a state equal to the last one handled is
            // the current value collected again on return and is skipped.
            var handled: LoginState? = null
            lifecycleScope.launch {
                // Collection only runs while the activity is at least STARTED. It stops when the
                // activity is stopped and restarts on return. Each restart collects again from the
                // flow's current value, which the check below lets pass only when it is new.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    state.collect(object : kotlinx.coroutines.flow.FlowCollector<LoginState> {
                        override suspend fun emit(loginState: LoginState) {
                            // After SUCCESS the toast and onLoginSuccess run once; when the
                            // activity returns from the background, SUCCESS is collected again,
                            // equals handled and triggers nothing.
                            if (loginState == handled) return
                            handled = loginState
                            when (loginState) {
                                LoginState.LOADING -> {
                                    llLoginLogin.isEnabled = false
                                    // The cast throws ClassCastException if the first child of the
                                    // button is not a TextView.
                                    val tvLoginText = llLoginLogin.getChildAt(0) as TextView
                                    tvLoginText.text = "登录中..."
                                }
                                LoginState.SUCCESS -> {
                                    llLoginLogin.isEnabled = true
                                    val tvLoginText = llLoginLogin.getChildAt(0) as TextView
                                    tvLoginText.text = "登录"
                                    Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                                    loginCallback?.onLoginSuccess()
                                }
                                LoginState.ERROR -> {
                                    llLoginLogin.isEnabled = true
                                    val tvLoginText = llLoginLogin.getChildAt(0) as TextView
                                    tvLoginText.text = "登录"
                                    Toast.makeText(this@LoginActivity, "登录失败", Toast.LENGTH_SHORT).show()
                                    loginCallback?.onLoginFailure("登录失败")
                                }
                                LoginState.SENDING_CODE -> {
                                    // Disabled while sending; it is re-enabled by the countdown
                                    // finishing or by the fallback branch below.
                                    tvLoginCode.isEnabled = false
                                    tvLoginCode.text = "发送中..."
                                }
                                LoginState.CODE_SENT -> {
                                    // startCountdown keeps the code button disabled and replaces
                                    // the sending label with the remaining seconds.
                                    startCountdown()
                                    Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                                }
                                else -> {
                                    // Any state not listed above re-enables both the login and the
                                    // code buttons.
                                    llLoginLogin.isEnabled = true
                                    tvLoginCode.isEnabled = true
                                }
                            }
                        }
                    })
                }
            }
        }
    }
    
    private fun setupLoginObserverForBottomSheet() {
        // Unlike setupLoginObserver, collection here is not tied to STARTED and keeps no handled
        // value, so it runs as long as lifecycleScope does and reacts to each value the flow
        // delivers.
        loginViewModel?.loginState?.let { state ->
            lifecycleScope.launch {
                state.collect(object : kotlinx.coroutines.flow.FlowCollector<LoginState> {
                    override suspend fun emit(loginState: LoginState) {
                        when (loginState) {
                            LoginState.LOADING -> {
                                llLoginLogin.isEnabled = false
                                val tvLoginText = llLoginLogin.getChildAt(0) as TextView
                                tvLoginText.text = "登录中..."
                            }
                            LoginState.SUCCESS -> {
                                llLoginLogin.isEnabled = true
                                val tvLoginText = llLoginLogin.getChildAt(0) as TextView
                                tvLoginText.text = "登录"
                                // Toasts use the views' context instead of this activity, because
                                // the sheet's views may belong to another host.
                                Toast.makeText(llLoginLogin.context, "登录成功", Toast.LENGTH_SHORT).show()
                                loginCallback?.onLoginSuccess()
                            }
                            LoginState.ERROR -> {
                                llLoginLogin.isEnabled = true
                                val tvLoginText = llLoginLogin.getChildAt(0) as TextView
                                tvLoginText.text = "登录"
                                Toast.makeText(llLoginLogin.context, "登录失败", Toast.LENGTH_SHORT).show()
                                loginCallback?.onLoginFailure("登录失败")
                            }
                            LoginState.SENDING_CODE -> {
                                tvLoginCode.isEnabled = false
                                tvLoginCode.text = "发送中..."
                            }
                            LoginState.CODE_SENT -> {
                                startCountdown()
                                Toast.makeText(tvLoginCode.context, "验证码已发送", Toast.LENGTH_SHORT).show()
                            }
                            else -> {
                                llLoginLogin.isEnabled = true
                                tvLoginCode.isEnabled = true
                            }
                        }
                    }
                })
            }
        }
    }
    
    private fun setupLoginClickListener() {
        llLoginLogin.setOnClickListener {
            performLogin()
        }
    }
    
    fun setupLoginClickListenerForBottomSheet(view: View) {
        // Looks the button up in the sheet view; it is the same view llLoginLogin was bound to in
        // initViewsForBottomSheet.
        val loginLayout = view.findViewById<LinearLayout>(R.id.ll_login_login)
        loginLayout.setOnClickListener {
            performLogin()
        }
    }
    
    private fun performLogin() {
        // Trimming makes whitespace-only input count as empty in the checks below.
        val account = etAccount.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val emailCode = etEmailCode.text.toString().trim()
        
        // A safe cast here: without a label TextView the tap is ignored silently instead of
        // throwing.
        val loginText = llLoginLogin.getChildAt(0) as? TextView
        if (loginText == null) {
            return
        }
        
        if (account.isEmpty()) {
            showButtonMessage(loginText, "请输入用户名或邮箱")
            return
        }
        
        // Checked before the login mode is chosen, so neither mode runs without a view model.
        if (loginViewModel == null) {
            showButtonMessage(loginText, "登录服务未初始化")
            return
        }
        
        if (isEmail(account)) {
            if (emailCode.isEmpty()) {
                showButtonMessage(loginText, "请输入验证码")
                return
            }
            loginViewModel?.loginWithEmail(account, emailCode)
        } else {
            if (password.isEmpty()) {
                showButtonMessage(loginText, "请输入密码")
                return
            }
            loginViewModel?.loginWithPassword(account, password)
        }
    }
    
    // Shows the message on the login button for a second, then restores its label
    private fun showButtonMessage(loginText: TextView, message: String) {
        // The label is captured before the first message replaces it and kept until it is put
        // back, so a second failure within the 1 000 ms window restores the label, not a message.
        val originalText = loginButtonLabel ?: loginText.text.toString().also { loginButtonLabel = it }
        loginText.text = message
        // Posted on the label view, so the restore runs on the main thread after 1 000 ms.
        loginText.postDelayed({
            loginText.text = originalText
            loginButtonLabel = null
        }, 1000)
    }
    
    fun setLoginCallback(callback: LoginCallback) {
        this.loginCallback = callback
    }
    
    private fun checkInputAndRestoreButton() {
    }
    
    override fun onRegisterSuccess() {
        // The sheet is dismissed and its field cleared, then finish closes this activity as well.
        registerBottomSheetDialog?.dismiss()
        registerBottomSheetDialog = null
        finish()
    }
    
    private fun setupGetCodeClickListener() {
        tvLoginCode.setOnClickListener {
            // Taps during a countdown are ignored without feedback.
            if (!isCountdownRunning) {
                val account = etAccount.text.toString().trim()
                // The code is sent only to a valid address: "alice" or an empty field gives a
                // toast and no request.
                if (account.isEmpty() || !isEmail(account)) {
                    Toast.makeText(this, "请输入有效的邮箱地址", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                loginViewModel?.sendLoginCode(account)
            }
        }
    }
    
    fun setupGetCodeClickListenerForBottomSheet(view: View) {
        val tvGetCode = view.findViewById<TextView>(R.id.tv_login_code)
        // Uses the code button found in the sheet view, the same one tvLoginCode refers to after
        // initViewsForBottomSheet.
        tvGetCode.setOnClickListener {
            if (!isCountdownRunning) {
                val account = etAccount.text.toString().trim()
                if (account.isEmpty() || !isEmail(account)) {
                    Toast.makeText(if (this is AppCompatActivity) this else tvGetCode.context, "请输入有效的邮箱地址", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                loginViewModel?.sendLoginCode(account)
            }
        }
    }
    
    internal fun startCountdown() {
        // Cancelling first means two timers never write to the same label at once.
        countdownTimer?.cancel()

        isCountdownRunning = true
        tvLoginCode.isEnabled = false

        // Runs 60 000 ms in total with a tick every 1 000 ms.
        countdownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the remainder, so 59 400 ms left shows "59s".
                val seconds = millisUntilFinished / 1000
                tvLoginCode.text = "${seconds}s"
            }


            override fun onFinish() {
                // Allows sending again and swaps the seconds for a resend label.
                isCountdownRunning = false
                tvLoginCode.isEnabled = true
                tvLoginCode.text = "重新发送"
            }

        }
        countdownTimer?.start()
    }
    
    private fun stopCountdown() {
        // Stops the timer and returns the code button to its initial enabled state and label.
        countdownTimer?.cancel()
        isCountdownRunning = false
        tvLoginCode.isEnabled = true
        tvLoginCode.text = "获取验证码"
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancelled so no tick or finish callback updates views after the activity is destroyed.
        countdownTimer?.cancel()
    }
}

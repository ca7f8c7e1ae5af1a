/*
 * Drives the login screen: it checks input, calls LoginRepository for password login, email-code
 * login, code sending and logout, and publishes results through two StateFlows. uiState holds the
 * screen's data and loginState holds the request phase. Each request sets loginState to a busy
 * value at once, then updates both flows from a coroutine in viewModelScope when the repository
 * answers. Every uiState update copies the current value, so fields not named in the copy keep
 * their old contents. Token monitoring starts in init and is cleaned up in onCleared, tying it to
 * this ViewModel's lifetime.
 */
package com.welrotro.release.common.token

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val loginRepository = LoginRepository(application)
    /**
     * Shared instance; its monitoring is started in init and cleaned up in onCleared.
     */
    private val tokenManager = TokenManager.getInstance(application)

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Request phase kept apart from uiState; it starts at IDLE and goes back there only through
     * logout or resetLoginState.
     */
    private val _loginState = MutableStateFlow(LoginState.IDLE)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    /**
     * checkAutoLogin only launches a coroutine, so its repository check can finish after later
     * calls such as login.
     */
    init {
        // 检查是否已经登录
        checkAutoLogin()
        // 启动令牌监控
        tokenManager.startTokenMonitoring()
    }

    fun login(username: String, password: String) {
        // Blank input sets only an error; loginState keeps its previous value, so an earlier
        // SUCCESS or ERROR is not cleared here.
        if (username.isBlank() || password.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "用户名和密码不能为空")
            return
        }

        // Set before launching, together with clearing the old error, so the busy phase shows
        // before the repository call starts.
        _loginState.value = LoginState.LOADING
        _uiState.value = _uiState.value.copy(error = null)

        viewModelScope.launch {
            try {
                val result = loginRepository.login(username, password)
                if (result.isSuccess) {
                    val response = result.getOrNull()!!
                    _loginState.value = LoginState.SUCCESS
                    _uiState.value = _uiState.value.copy(
                        isLoggedIn = true,
                        loginMessage = response.message
                    )
                } else {
                    // A failed Result and a thrown exception end the same way: ERROR plus a
                    // message, with a fixed text when the exception carries none.
                    _loginState.value = LoginState.ERROR
                    _uiState.value = _uiState.value.copy(
                        error = result.exceptionOrNull()?.message ?: "登录失败"
                    )
                }
            } catch (e: Exception) {
                _loginState.value = LoginState.ERROR
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "登录异常"
                )
            }
        }
    }

    /**
     * On success both flows go back to logged-out values; on failure loginState and isLoggedIn
     * stay unchanged and only the error is recorded.
     */
    fun logout() {
        viewModelScope.launch {
            try {
                loginRepository.logout()
                _loginState.value = LoginState.IDLE
                _uiState.value = _uiState.value.copy(
                    isLoggedIn = false,
                    loginMessage = null,
                    error = null
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "登出异常"
                )
            }
        }
    }

    private fun checkAutoLogin() {
        viewModelScope.launch {
            try {
                // A stored session marks the user logged in and shows the username, or a fixed
                // text when no user info comes back; loginState is not touched.
                if (loginRepository.isLoggedIn()) {
                    val userInfo = loginRepository.getCurrentUserInfo()
                    _uiState.value = _uiState.value.copy(
                        isLoggedIn = true,
                        loginMessage = userInfo?.username ?: "已登录"
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoggedIn = false,
                        loginMessage = null
                    )
                }
            } catch (e: Exception) {
                // Any failure while checking is treated as logged out.
                _uiState.value = _uiState.value.copy(
                    isLoggedIn = false,
                    loginMessage = null,
                    error = e.message
                )
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun loginWithPassword(username: String, password: String) {
        login(username, password)
    }

    /**
     * Same flow as login, but the email format is not checked here, unlike in sendLoginCode.
     */
    fun loginWithEmail(email: String, verificationCode: String) {
        if (email.isBlank() || verificationCode.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "邮箱和验证码不能为空")
            return
        }

        _loginState.value = LoginState.LOADING
        _uiState.value = _uiState.value.copy(error = null)

        viewModelScope.launch {
            try {
                val result = loginRepository.loginWithEmail(email, verificationCode)
                if (result.isSuccess) {
                    val response = result.getOrNull()!!
                    _loginState.value = LoginState.SUCCESS
                    _uiState.value = _uiState.value.copy(
                        isLoggedIn = true,
                        loginMessage = response.message
                    )
                } else {
                    _loginState.value = LoginState.ERROR
                    _uiState.value = _uiState.value.copy(
                        error = result.exceptionOrNull()?.message ?: "登录失败"
                    )
                }
            } catch (e: Exception) {
                _loginState.value = LoginState.ERROR
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "登录异常"
                )
            }
        }
    }

    fun sendLoginCode(email: String) {
        if (email.isBlank() || !isValidEmail(email)) {
            _uiState.value = _uiState.value.copy(error = "请输入有效的邮箱地址")
            return
        }

        _loginState.value = LoginState.SENDING_CODE
        _uiState.value = _uiState.value.copy(error = null)

        viewModelScope.launch {
            try {
                val result = loginRepository.sendLoginCode(email)
                if (result.isSuccess) {
                    // CODE_SENT leaves isLoggedIn unchanged; logging in still needs loginWithEmail
                    // with the code.
                    _loginState.value = LoginState.CODE_SENT
                    _uiState.value = _uiState.value.copy(
                        loginMessage = "验证码已发送到 $email"
                    )
                } else {
                    _loginState.value = LoginState.ERROR
                    _uiState.value = _uiState.value.copy(
                        error = result.exceptionOrNull()?.message ?: "发送验证码失败"
                    )
                }
            } catch (e: Exception) {
                _loginState.value = LoginState.ERROR
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "发送验证码失败"
                )
            }
        }
    }

    private fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Only the phase is reset; uiState, including any error or loginMessage, is kept.
     */
    fun resetLoginState() {
        _loginState.value = LoginState.IDLE
    }

    override fun onCleared() {
        super.onCleared()
        tokenManager.cleanup()
    }
}

/*
 * Drives a registration form by checking input locally, then calling LoginRepository on
 * viewModelScope to send an email code or register, and publishing each step as a RegisterResult
 * in registerState. register and sendVerificationCode write the same registerState, so the UI sees
 * SENDING_CODE or LOADING followed by CODE_SENT, SUCCESS or ERROR, and resetRegisterState puts it
 * back to IDLE. uiState holds separate error and message fields, which only the clear methods
 * change here. countdown starts at 0.
 */
package com.welrotro.release.common.token

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {
    
    private val loginRepository = LoginRepository(application)
    
    private val _uiState = MutableLiveData(RegisterUiState())
    val uiState: LiveData<RegisterUiState> = _uiState
    
    private val _registerState = MutableLiveData(RegisterResult(RegisterState.IDLE))
    val registerState: LiveData<RegisterResult> = _registerState
    
    private val _countdown = MutableLiveData(0)
    val countdown: LiveData<Int> = _countdown
    
    fun register(username: String, password: String, confirmPassword: String, email: String, verificationCode: String) {
        // 验证输入
        val validationResult = validateForm(username, email, password, confirmPassword, verificationCode)
        // Invalid input reports only the first failing rule, and it never reaches LOADING or the
        // network.
        if (!validationResult.isValid) {
            _registerState.value = RegisterResult(RegisterState.ERROR, validationResult.errorMessage)
            return
        }
        
        // LOADING is set synchronously before the coroutine starts, so observers see it before any
        // result arrives.
        _registerState.value = RegisterResult(RegisterState.LOADING)
        
        viewModelScope.launch {
            try {
                // 创建新的repository实例并调用register
                val repository = LoginRepository(getApplication())
                val result = repository.register(username, email, password, verificationCode)
                // A successful Result can still carry a server-side failure, so
                // registerResponse.success decides between SUCCESS and ERROR, and the server's
                // message is passed on in both cases.
                if (result.isSuccess) {
                    val registerResponse = result.getOrNull()!!
                    if (registerResponse.success) {
                        _registerState.value = RegisterResult(RegisterState.SUCCESS, registerResponse.message)
                    } else {
                        _registerState.value = RegisterResult(RegisterState.ERROR, registerResponse.message)
                    }
                } else {
                    // A fixed fallback text is used when the failure carries no message.
                    val error = result.exceptionOrNull()?.message ?: "注册失败"
                    _registerState.value = RegisterResult(RegisterState.ERROR, error)
                }
            } catch (e: Exception) {
                // Exceptions thrown inside the coroutine also become an ERROR state instead of
                // escaping the scope.
                _registerState.value = RegisterResult(RegisterState.ERROR, e.message ?: "注册异常")
            }
        }
    }
    
    fun sendVerificationCode(email: String) {
        if (email.isBlank() || !isValidEmail(email)) {
            _registerState.value = RegisterResult(RegisterState.ERROR, "请输入有效的邮箱地址")
            return
        }
        
        // This shares registerState with register, so a code request replaces any earlier
        // registration result.
        _registerState.value = RegisterResult(RegisterState.SENDING_CODE)
        
        viewModelScope.launch {
            try {
                // 创建新的repository实例并调用sendRegisterCode
                val repository = LoginRepository(getApplication())
                val result = repository.sendRegisterCode(email)
                if (result.isSuccess) {
                    // The confirmation text includes the address the code was sent to.
                    _registerState.value = RegisterResult(RegisterState.CODE_SENT, "验证码已发送到 $email")
                } else {
                    val error = result.exceptionOrNull()?.message ?: "发送验证码失败"
                    _registerState.value = RegisterResult(RegisterState.ERROR, error)
                }
            } catch (e: Exception) {
                _registerState.value = RegisterResult(RegisterState.ERROR, e.message ?: "发送验证码异常")
            }
        }
    }
    
    private fun validateForm(
        username: String, 
        email: String, 
        password: String, 
        confirmPassword: String, 
        verificationCode: String
    ): ValidationResult {
        // The rules are checked top to bottom and stop at the first failure; for example, username
        // "ab" with mismatched passwords returns only the username-length error.
        return when {
            username.isBlank() -> ValidationResult(false, "用户名不能为空")
            username.length < 3 -> ValidationResult(false, "用户名至少3个字符")
            email.isBlank() -> ValidationResult(false, "邮箱不能为空")
            !isValidEmail(email) -> ValidationResult(false, "邮箱格式不正确")
            password.isBlank() -> ValidationResult(false, "密码不能为空")
            password.length < 6 -> ValidationResult(false, "密码至少6个字符")
            password != confirmPassword -> ValidationResult(false, "两次输入的密码不一致")
            verificationCode.isBlank() -> ValidationResult(false, "验证码不能为空")
            // Only the length must be exactly 6 here; the characters themselves are not checked.
            verificationCode.length != 6 -> ValidationResult(false, "验证码必须是6位数字")
            else -> ValidationResult(true, null)
        }
    }
    
    private fun isValidEmail(email: String): Boolean {
        // matches() requires the whole string to fit Android's built-in email pattern, not just
        // part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
    
    fun clearError() {
        // A null value falls back to a fresh RegisterUiState, and copy leaves the other fields
        // unchanged.
        val currentState = _uiState.value ?: RegisterUiState()
        _uiState.value = currentState.copy(error = null)
    }
    
    fun clearMessage() {
        val currentState = _uiState.value ?: RegisterUiState()
        _uiState.value = currentState.copy(message = null)
    }
    
    fun resetRegisterState() {
        _registerState.value = RegisterResult(RegisterState.IDLE)
    }
}

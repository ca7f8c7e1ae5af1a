/*
 * Exercises registration and sign-in end to end under Robolectric: the LoginActivity and
 * RegisterActivity screens, the bottom sheets opened from the home avatar, and token handling in
 * AuthManager, LoginRepository and TokenManager. newUser creates a unique account through
 * LoginRepository, reading its code with StandIns.codeSentTo, while the stored login is cleared
 * before every test. Forms are driven by typing into EditTexts and clicking views; waitFor then
 * polls for a toast, a button label, a dialog or a finished activity. The later tests rewrite the
 * stored access token, re-run MyApplication.onCreate, or seed the old preferences file to check
 * expiry, refresh, logout and migration.
 */
package com.welrotro.release.ui.home

import android.app.Activity
import android.app.Dialog
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.welrotro.release.MainActivity
import com.welrotro.release.R
import com.welrotro.release.StandIns
import com.welrotro.release.common.network.MyApplication
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.common.token.LoginState
import com.welrotro.release.common.token.LoginViewModel
import com.welrotro.release.common.token.TokenManager
import com.welrotro.release.common.token.UserPreferences
import com.welrotro.release.waitFor
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * These are getters, so app and auth are looked up again on each access rather than captured
     * once, including after onCreate is re-run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = AuthManager.getInstance(app)
    private val password = "secret123"

    @Before
    fun loggedOut() {
        StandIns.server()
        // The store is cleared through UserPreferences directly, so each test starts logged out.
        runBlocking { UserPreferences.clearLoginInfo(app) }
    }

    /**
     * Produces "u" followed by up to nine digits taken from nanoTime, so names stay distinct
     * between calls.
     */
    private fun uniqueName() = "u" + System.nanoTime() % 1_000_000_000

    /** A registered account (name, e-mail), made through the app's repository; its register code stays valid. */
    private fun newUser(): Pair<String, String> {
        val name = uniqueName()
        val email = "$name@example.com"
        runBlocking {
            val repository = LoginRepository(app)
            assertTrue(repository.sendRegisterCode(email).isSuccess)
            // getOrThrow fails the test on a request error, and success must also be true in the
            // reply.
            assertTrue(repository.register(name, email, password, StandIns.codeSentTo(email, "register")).getOrThrow().success)
        }
        return name to email
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.root(): View = window.decorView
    /**
     * Validation messages replace the text of the first child of the login button, as the
     * empty-field test shows, so this reads that label.
     */
    private fun View.label() = (findViewById<LinearLayout>(R.id.ll_login_login).getChildAt(0) as TextView).text.toString()
    /**
     * Returns a lambda rather than a Boolean, so waitFor can re-evaluate it on every poll.
     */
    private fun toastSays(text: String) = { ShadowToast.getTextOfLatestToast() == text }

    /**
     * again defaults to the real password, so the confirmation only mismatches when a test passes
     * another value.
     */
    private fun fillRegister(form: View, name: String, email: String, again: String = password) {
        form.type(R.id.et_register_account, name)
        form.type(R.id.et_register_email, email)
        form.type(R.id.et_register_password, password)
        form.type(R.id.et_register_password_again, again)
    }

    @Test
    fun registerFromTheLoginScreenWithTheMailedCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.root().click(R.id.tv_create_account)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, intent.component?.className)
        // The intent captured from LoginActivity is replayed to build the register screen as the
        // app would start it.
        val page = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        val form = page.root()

        val name = uniqueName()
        fillRegister(form, name, "$name@example.com")
        form.click(R.id.tv_register_code)
        waitFor("code sent") { ShadowToast.getTextOfLatestToast() == "验证码已发送到 $name@example.com" }
        // After sending, the code button shows a seconds countdown such as "59s" and stays
        // disabled until it ends.
        assertTrue(form.text(R.id.tv_register_code).matches(Regex("\\d+s")))
        assertFalse(form.findViewById<View>(R.id.tv_register_code).isEnabled)

        form.type(R.id.et_register_email_code, StandIns.codeSentTo("$name@example.com", "register"))
        form.click(R.id.ll_register_button)
        // isFinishing becomes true because the screen closes itself after a successful
        // registration.
        waitFor("registered") { page.isFinishing }
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())

        // the new account logs in
        runBlocking { assertTrue(LoginRepository(app).login(name, password).isSuccess) }
    }

    @Test
    fun registerErrorsShowTheirMessages() {
        val (taken, _) = newUser()
        val form = Robolectric.buildActivity(RegisterActivity::class.java).setup().get().root()
        val name = uniqueName()

        // A mismatched confirmation is rejected before any request, which is why the toast is
        // asserted right after the click without waiting.
        fillRegister(form, name, "$name@example.com", again = "other123")
        form.type(R.id.et_register_email_code, "123456")
        form.click(R.id.ll_register_button)
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())

        // A malformed address is refused on the spot, also without a request.
        form.type(R.id.et_register_email, "not-an-email")
        form.click(R.id.tv_register_code)
        assertEquals("请输入有效的邮箱地址", ShadowToast.getTextOfLatestToast())

        // The email is valid again, but the code field still holds "123456", which was never sent,
        // so the server refuses it.
        fillRegister(form, name, "$name@example.com") // a code that was never sent
        form.click(R.id.ll_register_button)
        waitFor("bad code refused", done = toastSays("验证码错误或已过期"))
        // After the failure, the button returns to its idle label.
        assertEquals("注册", form.text(R.id.tv_register_register))

        // A fresh email with the already registered name still fails, because the name is taken.
        fillRegister(form, taken, "$name@example.com")
        form.click(R.id.ll_register_button)
        waitFor("taken name refused", done = toastSays("用户名或邮箱已被注册"))
    }

    @Test
    fun logInByPasswordOnTheLoginScreen() {
        val (name, email) = newUser()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val form = login.root()
        form.type(R.id.et_account, name)
        form.type(R.id.et_password, password)
        form.click(R.id.tv_show_password)
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            form.findViewById<EditText>(R.id.et_password).inputType)
        form.click(R.id.ll_login_login)
        waitFor("logged in", done = toastSays("登录成功"))
        assertEquals("登录", form.label())

        // After the login, the token, the fetched profile and a non-expired access token must all
        // be stored.
        assertTrue(auth.isLoggedInSync())
        assertEquals(email, auth.getUserInfoSync()?.email) // the profile is fetched and stored
        assertFalse(auth.isTokenExpired())
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowTheCodesMessages() {
        val (name, email) = newUser()
        val form = Robolectric.buildActivity(LoginActivity::class.java).setup().get().root()

        form.click(R.id.ll_login_login)
        // Empty fields are reported in the button label rather than a toast, and the label reverts
        // after about a second.
        assertEquals("请输入用户名或邮箱", form.label())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("登录", form.label())

        form.type(R.id.et_account, name)
        form.click(R.id.ll_login_login)
        assertEquals("请输入密码", form.label())
        // Idling a second lets the label return to its normal text before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        form.type(R.id.et_password, "wrong-password")
        form.click(R.id.ll_login_login)
        waitFor("refused", done = toastSays("登录失败"))
        assertEquals("登录", form.label())
        // A refused password leaves no stored login.
        assertFalse(auth.isLoggedInSync())

        form.type(R.id.et_account, email)
        form.click(R.id.ll_login_login)
        // An email in the account field switches the form to code login, so the typed password
        // alone is not enough.
        assertEquals("请输入验证码", form.label())
    }

    @Test
    fun logInWithAnEmailCode() {
        val (name, email) = newUser()
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val page = screen.get()
        val form = page.root()
        form.type(R.id.et_account, "nobody${uniqueName()}@example.com")
        // Any email in the account field hides the password row and shows the code row.
        assertEquals(View.GONE, form.findViewById<View>(R.id.ll_password).visibility)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.ll_email_code).visibility)
        form.click(R.id.tv_login_code) // an address with no account gets no code
        // ViewModelProvider with the same owner returns the activity's existing LoginViewModel, so
        // its state can be read directly.
        val model = ViewModelProvider(page)[LoginViewModel::class.java]
        waitFor("no account") { model.uiState.value.error == "该邮箱未注册" }
        assertEquals(LoginState.ERROR, model.loginState.value)

        form.type(R.id.et_account, email)
        form.click(R.id.tv_login_code)
        waitFor("code sent", done = toastSays("验证码已发送"))
        assertFalse(form.findViewById<View>(R.id.tv_login_code).isEnabled)
        // leaving the screen and coming back neither restarts the countdown nor says it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val countdown = form.text(R.id.tv_login_code)
        val toasts = ShadowToast.shownToastCount()
        screen.pause().stop().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(countdown, form.text(R.id.tv_login_code))
        assertEquals(toasts, ShadowToast.shownToastCount())

        // The login code is read before the register code is typed, so the two codes can be told
        // apart.
        val code = StandIns.codeSentTo(email, "login")
        // A register code sent to the same address must not work as a login code.
        form.type(R.id.et_email_code, StandIns.codeSentTo(email, "register")) // not a login code
        form.click(R.id.ll_login_login)
        waitFor("register code refused", done = toastSays("登录失败"))

        form.type(R.id.et_email_code, code) // the code the server mailed to this address
        form.click(R.id.ll_login_login)
        waitFor("logged in", done = toastSays("登录成功"))
        assertEquals(name, auth.getUserInfoSync()?.username)
    }

    /**
     * Fails at once if the newest dialog is not a showing BottomSheetDialog.
     */
    private fun latestSheet(): BottomSheetDialog = (ShadowDialog.getLatestDialog() as BottomSheetDialog).also { assertTrue(it.isShowing) }
    private fun Dialog.root(): View = window!!.decorView

    @Test
    fun homeSheetRegistersLogsInAndThenLeadsToTheAccountCentre() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        home.root().click(R.id.iv_home_avatar)
        waitFor("login sheet") { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val loginSheet = latestSheet()

        // "create account" opens registration as a second sheet; "去登录" goes back to the login sheet
        loginSheet.root().click(R.id.tv_create_account)
        val leftSheet = latestSheet()
        // Idling lets the second sheet lay out before its "go to login" link is clicked.
        shadowOf(Looper.getMainLooper()).idle() // the sheet is laid out
        leftSheet.root().click(R.id.tv_go_login)
        // A second of idling gives the register sheet time to slide away before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // it slides away
        assertFalse(leftSheet.isShowing)
        assertTrue(loginSheet.isShowing)
        loginSheet.root().click(R.id.tv_create_account)
        val registerSheet = latestSheet()
        // Asking again opens a new register sheet instead of reusing the login sheet.
        assertNotEquals(loginSheet, registerSheet)
        val name = uniqueName()
        fillRegister(registerSheet.root(), name, "$name@example.com")
        registerSheet.root().click(R.id.tv_register_code)
        registerSheet.root().type(R.id.et_register_email_code, StandIns.codeSentTo("$name@example.com", "register"))
        registerSheet.root().click(R.id.ll_register_button)
        waitFor("registered") { !registerSheet.isShowing }
        // A successful registration closes only the register sheet and leaves the login sheet open
        // for signing in.
        assertTrue(loginSheet.isShowing)

        loginSheet.root().type(R.id.et_account, name)
        loginSheet.root().type(R.id.et_password, password)
        loginSheet.root().click(R.id.ll_login_login)
        waitFor("sheet closed after login") { !loginSheet.isShowing }
        assertTrue(auth.isLoggedInSync())

        home.root().click(R.id.iv_home_avatar)
        waitFor("account centre") { shadowOf(home).peekNextStartedActivity() != null }
        // Once signed in, the same avatar starts AccountCenterActivity instead of showing the
        // login sheet.
        assertEquals(AccountCenterActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun theSignInFormsAskedForAgainStillLogIn() {
        val (name, _) = newUser()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        home.root().click(R.id.iv_home_avatar)
        waitFor("login sheet") { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val closed = latestSheet().apply { dismiss() }
        home.root().click(R.id.iv_home_avatar) // the sheet's view model is asked for again
        // Waiting for a dialog other than the dismissed one shows that the second click built a
        // new sheet.
        waitFor("second login sheet") { ShadowDialog.getLatestDialog() != closed }
        val sheet = latestSheet()
        sheet.root().type(R.id.et_account, name)
        sheet.root().type(R.id.et_password, password)
        sheet.root().click(R.id.ll_login_login)
        waitFor("sheet closed after login") { !sheet.isShowing }
        assertTrue(auth.isLoggedInSync())

        runBlocking { UserPreferences.clearLoginInfo(app) }
        // Resetting toasts keeps the earlier success toast from satisfying the next toastSays
        // check.
        ShadowToast.reset()
        // recreate() destroys and rebuilds the activity, as a rotation does, before the form is
        // used.
        val form = Robolectric.buildActivity(LoginActivity::class.java).setup().recreate().get().root() // a rotation
        form.type(R.id.et_account, name)
        form.type(R.id.et_password, password)
        form.click(R.id.ll_login_login)
        waitFor("logged in", done = toastSays("登录成功"))
        assertTrue(auth.isLoggedInSync())
    }

    /** The stored access token with its exp claim moved into the past (its signature no longer matches either). */
    private fun expireAccessToken() {
        // The token has the three dot-separated parts of a JWT: header, payload and signature.
        val (head, body, sig) = auth.getAccessTokenSync()!!.split(".")
        // These flags match the base64url encoding without padding that JWTs use, so the payload
        // decodes and re-encodes in the same form.
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        // exp is in seconds, so a current time of 1,700,000,000,000 ms gives exp 1,699,999,940,
        // one minute in the past.
        val payload = JSONObject(String(Base64.decode(body, flags))).put("exp", System.currentTimeMillis() / 1000 - 60)
        // The original signature is kept, so the server rejects the token as well as the client
        // treating it as expired.
        runBlocking { auth.updateAccessToken("$head.${Base64.encodeToString(payload.toString().toByteArray(), flags)}.$sig") }
    }

    @Test
    fun stillLoggedInAfterARestartUntilTheTokenExpires() {
        val (name, _) = newUser()
        runBlocking { LoginRepository(app).login(name, password).getOrThrow() }

        // a restart: the app starts again and reads its login from the store
        (app as MyApplication).onCreate()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.root().click(R.id.iv_home_avatar)
        waitFor("account centre") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(AccountCenterActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertFalse(auth.isTokenExpired())
        runBlocking { assertEquals(name, LoginRepository(app).getUserProfile().getOrThrow().username) }

        expireAccessToken()
        // isTokenExpired reads the rewritten exp claim, which is now in the past.
        assertTrue(auth.isTokenExpired())
        // answered 401; the interceptor refreshes the tokens and asks again
        runBlocking { assertEquals(name, LoginRepository(app).getUserProfile().getOrThrow().username) }
    }

    @Test
    fun a401RefreshesBothTokensAndLogoutEndsTheSession() {
        val (name, _) = newUser()
        runBlocking { LoginRepository(app).login(name, password).getOrThrow() }
        // The refresh token is kept to show later that the refresh replaced it.
        val refresh = auth.getRefreshTokenSync()
        expireAccessToken()
        val monitor = TokenManager.getInstance(app)
        fun monitorSays(status: TokenManager.TokenStatus) {
            monitor.stopTokenMonitoring()
            // Restarting the monitor forces an immediate check, so the status reflects the token
            // stored right now.
            monitor.startTokenMonitoring() // checks at once, then every two hours
            waitFor("token monitor: $status") { monitor.tokenStatus.value == status }
        }
        monitorSays(TokenManager.TokenStatus.EXPIRED)

        runBlocking {
            val repository = LoginRepository(app)
            assertEquals(name, repository.getUserProfile().getOrThrow().username) // 401, refreshed, asked again
            assertFalse(auth.isTokenExpired())
            monitorSays(TokenManager.TokenStatus.VALID)
            // The refresh rotates the refresh token too, not only the access token.
            assertNotEquals(refresh, auth.getRefreshTokenSync())
            assertEquals(name, repository.getUserProfile().getOrThrow().username)

            val token = auth.getAccessTokenSync()
            val refreshToken = auth.getRefreshTokenSync()
            assertTrue(repository.logout().isSuccess)
            assertFalse(auth.isLoggedIn())
            // the ended session's tokens are both refused: a single refresh is tried and the 401 comes back
            UserPreferences.saveToken(app, token!!)
            UserPreferences.saveRefreshToken(app, refreshToken!!)
            // Counts refresh requests in the server log, so the number of attempts can be compared
            // before and after.
            fun refreshCalls() = StandIns.serverLog().readLines().count { "\"POST /token/refresh " in it }
            val before = refreshCalls()
            // withTimeout makes a refresh loop fail the test rather than hang it. The expected
            // message is the one returned once the refresh is refused.
            assertEquals("Token已过期，请重新登录", withTimeout(10_000) { repository.getUserProfile() }.exceptionOrNull()?.message)
            // Exactly one refresh is attempted before the 401 is passed back.
            assertEquals(before + 1, refreshCalls())
        }
    }

    @Test
    fun theOldLoginStoreIsMovedOnceAtStart() {
        val old = app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        // commit writes synchronously, so the old values are on disk before onCreate runs the
        // migration.
        old.edit().putString("access_token", "old.access.token").putString("refresh_token", "old.refresh")
            .putBoolean("is_logged_in", true).commit()
        (app as MyApplication).onCreate()
        waitFor("migrated") { auth.isLoggedInSync() } // the flag is the last value moved
        assertEquals("old.access.token", auth.getAccessTokenSync())
        assertEquals("old.refresh", auth.getRefreshTokenSync())
        // Clearing the old store is also waited for, since it is only checked after the moved
        // values appear.
        waitFor("old store cleared") { !old.contains("access_token") }
        assertNull(old.getString("refresh_token", null))
    }
}

package com.welrotro.release.ui.home

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrotro.release.MainActivity
import com.welrotro.release.R
import com.welrotro.release.StandIns
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.common.token.UserPreferences
import com.welrotro.release.waitFor
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountCenterTest {

    /**
     * Getters, so each use reads the current test's application and the AuthManager instance for
     * it.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = AuthManager.getInstance(app)
    private val password = "secret123"
    /**
     * lateinit: assigned in newLoggedInUser before each test, and email is derived from it on
     * every read.
     */
    private lateinit var name: String
    private val email get() = "$name@example.com"

    /** A new user, registered and logged in through the app's repository, as the home avatar leads here. */
    @Before
    fun newLoggedInUser() {
        StandIns.server()
        // nanoTime modulo 1_000_000_000 leaves at most nine digits, for example ac123456789, so
        // names differ between tests and between JVMs sharing the server.
        name = "ac" + System.nanoTime() % 1_000_000_000
        runBlocking {
            // Clears any login left from an earlier test before the new user registers.
            UserPreferences.clearLoginInfo(app)
            val repository = LoginRepository(app)
            assertTrue(repository.sendRegisterCode(email).isSuccess)
            assertTrue(repository.register(name, email, password, StandIns.codeSentTo(email, "register")).isSuccess)
            assertTrue(repository.login(name, password).isSuccess)
        }
    }

    /**
     * Some of the app's DataStore writes run their change on the main thread: one left waiting when
     * a test ends would hold the store for the next test. A write of our own, run while the main
     * looper turns, ends after them.
     */
    @After
    fun settle() {
        val done = CountDownLatch(1)
        // The clear runs on its own thread because runBlocking on the main thread would stop the
        // very looper that waitFor turns for the app's pending writes.
        Thread { runBlocking { UserPreferences.clearLoginInfo(app) }; done.countDown() }.start()
        waitFor("the pending writes") { done.count == 0L }
    }

    /**
     * Opens the account centre and waits until its profile loads (from onCreate and onResume) have
     * ended, so that none saves its answer over a change the test makes. The cached profile shows the
     * name at once; what runs on in the screen's scope is the token monitoring, until the screen ends.
     */
    private fun open(): AccountCenterActivity =
        Robolectric.buildActivity(AccountCenterActivity::class.java).setup().get().also { a ->
            waitFor("the profile") { a.text(R.id.tv_personal_info_nickname) == name }
            // count() == 1 rather than none(): the token monitoring stays a child of the scope for
            // as long as the screen lives.
            waitFor("the screen's profile loads") { a.lifecycleScope.coroutineContext.job.children.count() == 1 }
        }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Idles after the click, so whatever the sheet posts (a toast, a dismissal, a screen update)
     * has run before the next assertion.
     */
    private fun Dialog.click(id: Int) = findViewById<TextView>(id).performClick().also { idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * showedToast matches any toast shown so far, not only the latest, so a later toast does not
     * hide this one.
     */
    private fun toast(text: String) = waitFor("toast \"$text\"") { ShadowToast.showedToast(text) }

    /** Taps a row of the account centre; answers the edit sheet it opens. */
    private fun sheet(a: Activity, row: Int): Dialog {
        a.findViewById<android.view.View>(row).performClick()
        idle()
        // The latest dialog is the sheet just opened by the row; the assertion checks that it is
        // showing.
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    /**
     * The confirm dialog may be an AppCompat or a platform AlertDialog; each exposes its positive
     * button through getButton.
     */
    private fun confirm(dialog: DialogInterface) {
        val button = when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        }
        button.performClick()
        idle()
    }

    /**
     * Logs in with a new repository and answers the failure's message, or null when the login
     * succeeds; this is how the tests read which password the server holds.
     */
    private fun loginError(pass: String) = runBlocking { LoginRepository(app).login(name, pass) }.exceptionOrNull()?.message

    @Test
    fun showsTheProfileAndRefreshesItByPulling() {
        // open() has already checked the nickname; the other rows come from the new account's
        // profile.
        val a = open()
        assertEquals(email, a.text(R.id.tv_personal_info_email))
        assertEquals("已验证", a.text(R.id.tv_email_validator))
        assertEquals("普通用户", a.text(R.id.tv_personal_info_role))
        assertEquals("未设置", a.text(R.id.tv_personal_info_phone))

        // Changed on the server from elsewhere; the pull shows it and the spinner stops.
        val token = runBlocking { auth.getAccessToken() }!!
        // Changes the profile behind the screen's back with a form PUT using the user's token; the
        // school is sent URL-encoded as UTF-8.
        val put = URL("http://127.0.0.1:${StandIns.SERVER_PORT}/profile").openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.setRequestProperty("Authorization", "Bearer $token")
        put.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        put.outputStream.use { it.write("phone=13900001111&school=%E5%A4%8D%E6%97%A6%E5%A4%A7%E5%AD%A6".toByteArray()) }
        assertEquals(200, put.responseCode)

        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly as a pull would; setting isRefreshing first lets the wait
        // see the screen turn the spinner off.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        swipe.isRefreshing = true
        listener.onRefresh()
        // The phone is shown masked: the first 3 and last 4 digits are kept, so 13900001111 reads
        // 139****1111.
        waitFor("the refreshed profile") { a.text(R.id.tv_personal_info_phone) == "139****1111" && !swipe.isRefreshing }
        assertEquals("复旦大学", a.text(R.id.tv_personal_info_school))
    }

    @Test
    fun editsTheProfileFieldsThroughTheSheet() {
        val a = open()
        // Each text row in turn: open its sheet, type the value into et_modify, confirm with
        // tv_copy, and wait for the screen's field to show it.
        for ((row, field, value) in listOf(
            Triple(R.id.ll_personal_info_name, R.id.tv_personal_info_nickname, "小明"),
            Triple(R.id.ll_personal_info_bio, R.id.tv_personal_info_bio, "热爱生活"),
            Triple(R.id.ll_personal_info_occupation, R.id.tv_personal_info_occupation, "工程师"),
            Triple(R.id.ll_personal_info_school, R.id.tv_personal_info_school, "北京大学")
        )) {
            val d = sheet(a, row)
            d.type(R.id.et_modify, value)
            d.click(R.id.tv_copy)
            waitFor("$value saved") { a.text(field) == value }
        }
        // Only the nickname's toast is checked here, since showedToast still finds it after later
        // ones; the new nickname also reaches AuthManager's stored user info.
        toast("昵称更新成功")
        assertEquals("小明", runBlocking { auth.getUserInfo() }!!.nickname)

        // The phone is checked before anything is sent; an empty field asks for a value.
        val phone = sheet(a, R.id.ll_personal_info_phone)
        // The phone is validated on the device: 8 digits get the format error, an empty field asks
        // for a number, and the sheet stays open after both.
        phone.type(R.id.et_modify, "12345678")
        phone.click(R.id.tv_copy)
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        phone.type(R.id.et_modify, "")
        phone.click(R.id.tv_copy)
        assertEquals("请选择手机号", ShadowToast.getTextOfLatestToast())
        assertTrue(phone.isShowing)
        phone.type(R.id.et_modify, "13900001111")
        phone.click(R.id.tv_copy)
        toast("手机号更新成功")
        waitFor("the masked phone") { a.text(R.id.tv_personal_info_phone) == "139****1111" }

        // Gender from its picker, birthday from the three date pickers.
        val gender = sheet(a, R.id.ll_personal_info_gender)
        // Index 1 of the gender picker shows as 女 on the screen.
        pick(gender.findViewById(R.id.yearPicker_male_or_female), 1)
        gender.click(R.id.tv_copy)
        waitFor("the gender") { a.text(R.id.tv_personal_info_gender) == "女" }

        val birthday = sheet(a, R.id.ll_personal_info_birthday)
        // Month 3 and day 7 come out zero-padded, giving 1990-03-07.
        pick(birthday.findViewById(R.id.yearPicker_years), 1990)
        pick(birthday.findViewById(R.id.yearPicker_month), 3)
        pick(birthday.findViewById(R.id.yearPicker_day), 7)
        birthday.click(R.id.tv_copy)
        waitFor("the birthday") { a.text(R.id.tv_personal_info_birthday) == "1990-03-07" }
    }

    /** Turns a picker to [value] as a finger would: the value changes and its listener hears it. */
    private fun pick(picker: NumberPicker, value: Int) {
        // Setting value directly on a NumberPicker does not notify its listener, so the listener
        // is called by hand with the old and new values.
        val old = picker.value
        picker.value = value
        shadowOf(picker).onValueChangeListener.onValueChange(picker, old, value)
    }

    private fun deviceAt(latitude: Double, longitude: Double) {
        // Enables the GPS provider and hands it one position through Robolectric's LocationManager
        // shadow, with accuracy and the current time set on it.
        val platform = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(platform).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        shadowOf(platform).simulateLocation(Location(android.location.LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
        })
    }

    @Test
    fun fillsTheLocationFromTheDevicesPosition() {
        // Fine location is granted before the screen opens, so the location sheet can read the
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = open()
        deviceAt(39.9092, 116.3968) // by Tian'anmen
        val d = sheet(a, R.id.ll_personal_info_location)
        val field = d.findViewById<EditText>(R.id.et_modify)
        // Advances the looper's clock 2 seconds, so delayed location and address work posted to
        // the main thread comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the located address") { field.text.toString() == "北京市东城区" }
        d.click(R.id.tv_copy)
        toast("地区更新成功")
        waitFor("the location") { a.text(R.id.tv_personal_info_location) == "北京市东城区" }

        // Far from every known place: the address lookup fails, is retried three times, then says so.
        deviceAt(0.0, 0.0)
        // At 0,0 the address lookup finds nothing; ten 2-second steps, 20 seconds in all, let
        // every retry run out before the hint is read.
        val far = sheet(a, R.id.ll_personal_info_location)
        val farField = far.findViewById<EditText>(R.id.et_modify)
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
        // The failure goes into the hint and the text stays empty, so confirming only asks the
        // user to choose a region.
        assertTrue(farField.hint.toString(), farField.hint.startsWith("解析地址失败，错误码：RESULT_NOT_FOUND"))
        assertEquals("", farField.text.toString())
        far.click(R.id.tv_copy)
        assertEquals("请选择地区", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPickedAvatarShowsHereAndOnTheHomeScreen() {
        // Home is kept as a controller so it can be paused while the account centre is in front
        // and resumed afterwards, as going back to it would.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = { home.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment }
        // isAvatarLoaded and currentAvatarUrl are read straight from HomeFragment.
        waitFor("the home avatar") { fragment().isAvatarLoaded }
        home.pause()

        val a = open()
        val image = Uri.parse("content://media/external/images/media/7")
        // Robolectric's ContentResolver shadow serves the picked image's content URI from the PNG
        // bytes.
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(PNG))
        a.findViewById<android.view.View>(R.id.ll_personal_info_avatar).performClick()
        // The avatar row starts a GET_CONTENT request for a result; receiveResult hands the image
        // URI back as a gallery would.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        toast("头像上传成功")

        val url = runBlocking { auth.getAvatarUrl() }!!
        // The stored URL points at the server's avatars path and serves back exactly the bytes
        // that were picked.
        assertTrue(url, url.startsWith("http://127.0.0.1:${StandIns.SERVER_PORT}/avatars/"))
        assertArrayEquals(PNG, URL(url).readBytes())
        // The change is announced by an AVATAR_UPDATED broadcast, and both avatar views in the
        // centre end up showing a bitmap.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.welrotro.release.AVATAR_UPDATED" })
        waitFor("the picture in the account centre") { a.ivAvatar.drawable is BitmapDrawable && a.ivAvatarAgain.drawable is BitmapDrawable }

        a.finish()
        // Home is resumed only after the centre finishes; on resume it picks up the new URL and
        // loads the picture.
        home.resume()
        waitFor("the new avatar at home") { fragment().currentAvatarUrl == url }
        waitFor("the picture at home") { home.get().findViewById<ImageView>(R.id.iv_home_avatar).drawable is BitmapDrawable }
    }

    @Test
    fun changesThePasswordWithAnEmailCode() {
        val a = open()
        var d = sheet(a, R.id.ll_personal_info_password)
        // Local checks come first: a 3-character password is too short, then a valid one without a
        // code asks for the email code.
        d.type(R.id.et_register_password, "123")
        d.type(R.id.et_register_password_again, "123")
        d.click(R.id.tv_copy)
        assertEquals("密码长度不能少于6位", ShadowToast.getTextOfLatestToast())
        d.type(R.id.et_register_password, "newpass1")
        d.type(R.id.et_register_password_again, "newpass1")
        d.click(R.id.tv_copy)
        assertEquals("请输入邮箱验证码", ShadowToast.getTextOfLatestToast())

        // Asking for the code disables the code button and makes the server log a change-password
        // code for this address.
        d.click(R.id.tv_register_code)
        toast("密码修改验证码已发送到 $email")
        assertFalse(d.findViewById<TextView>(R.id.tv_register_code).isEnabled)
        val code = StandIns.codeSentTo(email, "change-password")

        // A wrong code that always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        d.type(R.id.et_register_email_code, if (code == "000000") "111111" else "000000")
        d.click(R.id.tv_copy)
        toast("验证码错误")
        // The refused change leaves the old password in place, so the new one still fails to log
        // in.
        assertEquals("用户名或密码错误", loginError("newpass1"))

        // A fresh sheet with the right code changes the password: the new one logs in and the old
        // one is refused.
        d = sheet(a, R.id.ll_personal_info_password)
        d.type(R.id.et_register_password, "newpass1")
        d.type(R.id.et_register_password_again, "newpass1")
        d.type(R.id.et_register_email_code, code)
        d.click(R.id.tv_copy)
        toast("密码修改成功")
        assertEquals(null, loginError("newpass1"))
        assertEquals("用户名或密码错误", loginError(password))
    }

    @Test
    fun asksForAnEmailUpdateCodeAndSaysTheUpdateIsUnavailable() {
        val a = open()
        // Sending an update-email code needs a new address typed first; the code then goes to the
        // current address, not to the new one.
        val d = sheet(a, R.id.ll_personal_info_email)
        d.click(R.id.tv_register_code)
        assertEquals("请先输入邮箱地址", ShadowToast.getTextOfLatestToast())
        d.type(R.id.et_register_email, "new-$email")
        d.click(R.id.tv_register_code)
        toast("验证码已发送到 $email")
        d.type(R.id.et_register_email_code, StandIns.codeSentTo(email, "update-email"))
        // Even with a valid code the screen only says the update is not available yet, and the
        // stored email stays as it was.
        d.click(R.id.tv_copy)
        toast("邮箱更新功能开发中")
        assertEquals(email, runBlocking { auth.getUserInfo() }!!.email)
    }

    @Test
    fun deletesTheAccountAfterTheConfirmDialog() {
        val a = open()
        // Deletion needs the password twice and an emailed delete code; without the code nothing
        // is sent.
        var d = sheet(a, R.id.ll_personal_info_logout)
        d.type(R.id.et_register_password, password)
        d.type(R.id.et_register_password_again, password)
        d.click(R.id.tv_copy)
        assertEquals("请输入邮箱验证码", ShadowToast.getTextOfLatestToast())
        d.click(R.id.tv_register_code)
        toast("验证码已发送到 $email")
        val code = StandIns.codeSentTo(email, "delete")

        // A wrong password is refused by the server after the confirm; the account stays.
        d.type(R.id.et_register_password, "wrongpass")
        d.type(R.id.et_register_password_again, "wrongpass")
        d.type(R.id.et_register_email_code, code)
        d.click(R.id.tv_copy)
        waitFor("the confirm dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        confirm(ShadowAlertDialog.getLatestAlertDialog())
        toast("密码或验证码错误")
        assertFalse(a.isFinishing)

        // The same code is used again for the successful attempt, which the refused deletion left
        // usable.
        d = sheet(a, R.id.ll_personal_info_logout)
        d.type(R.id.et_register_password, password)
        d.type(R.id.et_register_password_again, password)
        d.type(R.id.et_register_email_code, code)
        d.click(R.id.tv_copy)
        waitFor("the confirm dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        confirm(ShadowAlertDialog.getLatestAlertDialog())
        toast("账号删除成功")
        // The screen finishes, no login is stored any more, and logging in with the old password
        // now fails on the server.
        waitFor("the account centre to close") { a.isFinishing }
        assertFalse(runBlocking { auth.isLoggedIn() })
        assertEquals("用户名或密码错误", loginError(password))
    }

    @Test
    fun logsOutAfterTheConfirmDialog() {
        val a = open()
        // The exit row asks through an AppCompat AlertDialog; after confirming, the screen closes
        // and no login is stored.
        a.findViewById<android.view.View>(R.id.ll_personal_info_exit).performClick()
        idle()
        confirm(ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        toast("已退出登录")
        waitFor("the account centre to close") { a.isFinishing }
        assertFalse(runBlocking { auth.isLoggedIn() })
    }

    /**
     * The same bytes serve as the picked image and as the expected content of the uploaded avatar.
     */
    private companion object {
        /** A 1x1 PNG, as a gallery would hand it over. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
    }
}

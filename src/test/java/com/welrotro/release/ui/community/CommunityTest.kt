package com.welrotro.release.ui.community

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welrotro.release.MainActivity
import com.welrotro.release.R
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.systems.PayAccounts
import com.welrotro.release.systems.SetActivity
import com.welrotro.release.systems.payapi.BuyHistoryPointActivity
import com.welrotro.release.waitFor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommunityTest {

    /** The community tab as the bottom navigation shows it. */
    private fun communityTab(): Pair<MainActivity, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_community
        waitFor("the community tab") {
            activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is CommunityFragment
        }
        // The activity is returned as well, because activities started from the tab are read from
        // its shadow.
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    }

    @Test
    fun searchBoxOpensAndClosesAndTheAvatarAsksToLogIn() {
        PayAccounts.loggedOut()
        val (_, tab) = communityTab()
        val search = tab.findViewById<EditText>(R.id.community_searchEditText)
        val icon = tab.findViewById<View>(R.id.iv_community_search)
        // The box starts hidden behind its icon; a tap on the icon swaps the two and gives the box
        // focus.
        assertEquals(View.GONE, search.visibility)

        icon.performClick()
        assertEquals(View.VISIBLE, search.visibility)
        assertEquals(View.GONE, icon.visibility)
        assertTrue(search.hasFocus())
        search.setText("工具")
        // Text is entered so that the later close can be seen to empty the box; the layout wait
        // gives the box a height for placing the touches.
        waitFor("the box laid out") { search.height > 0 }

        // A touch inside the box keeps it open; one outside closes and empties it.
        val at = IntArray(2).also { search.getLocationOnScreen(it) }
        // Touches are dispatched to the swipe-refresh layout as MotionEvent downs at screen
        // coordinates, as a finger on the tab would reach it.
        val refresh = tab.findViewById<View>(R.id.community_swipeRefreshLayout)
        fun touch(x: Int, y: Int) = refresh.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0)
        )
        // One pixel inside the box's top-left corner.
        touch(at[0] + 1, at[1] + 1)
        assertEquals(View.VISIBLE, search.visibility)
        // 200 pixels below the box's bottom edge, so outside it.
        touch(at[0] + 1, at[1] + search.height + 200)
        assertEquals(View.GONE, search.visibility)
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals("", search.text.toString())

        // Logged out, the avatar only shows a hint to log in instead of opening the account
        // centre.
        tab.findViewById<View>(R.id.iv_community_avatar).performClick()
        waitFor("the log-in hint") { ShadowToast.getTextOfLatestToast() == "请先登录" }
    }

    @Test
    fun accountCentreChecksInOnceADayAndOpensItsRows() {
        // Logged in, the avatar starts CommunityAccountCenterActivity; the test builds that screen
        // from the recorded intent.
        PayAccounts.newLoggedIn()
        val (main, tab) = communityTab()
        tab.findViewById<View>(R.id.iv_community_avatar).performClick()
        waitFor("the account centre") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CommunityAccountCenterActivity::class.java.name, intent.component!!.className)

        val centre = Robolectric.buildActivity(CommunityAccountCenterActivity::class.java, intent).setup().get()
        val points = { centre.findViewById<TextView>(R.id.tv_community_account_center_points_date).text.toString() }
        val check = centre.findViewById<TextView>(R.id.iv_community_account_center_check)
        // A new account has 0 points and no check-in, and the button must be enabled before it can
        // be tapped.
        waitFor("the points") { points() == "拼命果: 0 | 还未签到" && check.isEnabled }
        // Its profile loads (from onCreate and onResume) end before the tap, so none lands after it.
        waitFor("the screen's profile loads") { centre.lifecycleScope.coroutineContext.job.children.none() }
        assertEquals("签到", check.text.toString())

        // The check-in adds 10 points and leaves the button disabled in its done state; the
        // server's profile then records today as last_checkin, in the yyyy-MM-dd form built here.
        check.performClick()
        waitFor("the check-in") { check.text.toString() == "今日已签到" && points().startsWith("拼命果: 10 |") }
        assertFalse(check.isEnabled)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val app = RuntimeEnvironment.getApplication()
        assertEquals(today, runBlocking { LoginRepository(app).getUserProfile().getOrThrow().last_checkin })

        // A second tap the same day (the server answers 400) changes no points.
        check.isEnabled = true
        // The button was enabled by hand, as the test's line above does, so that a second check-in
        // reaches the server.
        check.performClick()
        // After the refusal the label shows the last check-in date instead of the not-yet text,
        // and the points stay at 10.
        waitFor("the refusal") { check.text.toString() == "今日已签到" && points() == "拼命果: 10 | 最后签到: $today" }
        assertEquals(10, runBlocking { LoginRepository(app).getUserProfile().getOrThrow().points })

        // These rows only start activities: the points row is checked by the started class, the
        // settings one is built to check that its back button finishes it.
        centre.findViewById<View>(R.id.ll_community_account_center_points_details).performClick()
        assertEquals(BuyHistoryPointActivity::class.java.name, shadowOf(centre).nextStartedActivity.component!!.className)
        centre.findViewById<View>(R.id.ll_community_account_center_set).performClick()
        val setIntent = shadowOf(centre).nextStartedActivity
        assertEquals(SetActivity::class.java.name, setIntent.component!!.className)

        val settings = Robolectric.buildActivity(SetActivity::class.java, setIntent).setup().get()
        settings.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(settings.isFinishing)
    }
}

package com.welrotro.release

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welrotro.release.ui.community.CommunityFragment
import com.welrotro.release.ui.home.HomeFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheHomeTabAndSwitchesToTheCommunityTab() {
        StandIns.server()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A lambda rather than a value, so the container's fragment is looked up again on each
        // check after the tab switch replaces it.
        val container = { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) }
        waitFor("the home tab") { container() is HomeFragment }

        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_community
        waitFor("the community tab") { container() is CommunityFragment }
        assertTrue(container()!!.isVisible)
    }
}

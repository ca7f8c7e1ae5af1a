/*
 * Hosts the bottom navigation and swaps the home and community fragments into a single container.
 */
package com.welrotro.release

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welrotro.release.ui.community.CommunityFragment
import com.welrotro.release.ui.home.HomeFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Each tap builds a new fragment that replaces the current one. Returning false for an
        // unknown item leaves the selection unchanged.
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> showFragment(HomeFragment())
                R.id.nav_community -> showFragment(CommunityFragment())
                else -> return@setOnItemSelectedListener false
            }
            true
        }
        // After recreation the fragment manager restores the shown fragment, so the home fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(HomeFragment())
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}

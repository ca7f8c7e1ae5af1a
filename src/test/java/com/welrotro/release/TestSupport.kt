package com.welrotro.release

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: network calls answer on other threads. */
fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    // One last turn after the deadline, so an answer that came during the final sleep still
    // counts.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("timed out waiting for $what", done())
}

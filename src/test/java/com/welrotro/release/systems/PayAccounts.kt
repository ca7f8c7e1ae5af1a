package com.welrotro.release.systems

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrotro.release.StandIns
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.common.token.UserPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** Accounts on the stand-in server for the membership and community tests. */
object PayAccounts {
    private val app get() = RuntimeEnvironment.getApplication()

    fun loggedOut() {
        StandIns.server()
        // Clearing the saved login leaves the app logged out. The server keeps its accounts.
        runBlocking { UserPreferences.clearLoginInfo(app) }
    }

    /** A new user registered and logged in through the app's repository; answers its access token. */
    fun newLoggedIn(): String {
        loggedOut()
        // nanoTime mod 10^9 gives up to nine digits, e.g. p123456789, so tests and JVMs sharing
        // one server get distinct users.
        val name = "p" + System.nanoTime() % 1_000_000_000
        val email = "$name@example.com"
        return runBlocking {
            val repository = LoginRepository(app)
            assertTrue(repository.sendRegisterCode(email).isSuccess)
            assertTrue(repository.register(name, email, "secret123", StandIns.codeSentTo(email, "register")).isSuccess)
            assertTrue(repository.login(name, "secret123").isSuccess)
            // !! fails the test if login left no token in AuthManager.
            AuthManager.getInstance(app).getAccessToken()!!
        }
    }

    /** The stand-in's test-only call: the next subscription order of the user of [token] is created paid. */
    fun payNextOrder(token: String) {
        val c = URL("http://127.0.0.1:${StandIns.SERVER_PORT}/test-only/pay-next-order").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(200, c.responseCode)
    }
}

/** Row [i] of a list, bound by its adapter as the list would. */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.row(i: Int): View {
    // createViewHolder then bindViewHolder builds the row without layout or scrolling, so rows off
    // screen can be read too.
    val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return adapter.createViewHolder(this, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

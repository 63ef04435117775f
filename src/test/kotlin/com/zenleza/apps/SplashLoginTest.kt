/*
 * Robolectric tests of the start-up flow: which screen SplashActivity opens, and what
 * LoginActivity does with a server answer. Each test may write the shared `prefs` or reconfigure
 * `server` through `serverAnswering`; both come from `HostedTest`. It then builds the activity
 * with `setup()` and checks the class of the intent that `AppHost.nextStarted` gives back for it.
 * Outcomes that stay on the same screen are read through `AppHost.alertMessage()` and `prefs`
 * instead.
 */
package com.zenleza.apps

import android.widget.EditText
import com.zenleza.apps.activites.LoginActivity
import com.zenleza.apps.activites.MainActivity
import com.zenleza.apps.activites.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashLoginTest : HostedTest() {

    @Test
    fun splashWithoutStoredUserOpensLogin() {
        // Nothing is written to `prefs` first, so the splash runs with no stored credentials.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(LoginActivity::class.java.name, AppHost.nextStarted(splash).component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashWithAcceptedStoredUserOpensMain() {
        // `commit()` writes synchronously, so both keys are already stored when the splash reads
        // them during `setup()`.
        prefs.edit().putString("SP_USERNAME_KEY", "ana@zenleza.com").putString("SP_PASSWORD_KEY", "ana123").commit()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, AppHost.nextStarted(splash).component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashWithRefusedOrUnreadableAnswerOpensLogin() {
        // The stored password differs from the `ana123` that the accepted cases use, so the stored
        // login is expected to be refused.
        prefs.edit().putString("SP_USERNAME_KEY", "ana@zenleza.com").putString("SP_PASSWORD_KEY", "old").commit()

        // First the stub server's refusal, then answers that are no profile.
        for (answer in listOf(null, 200 to "{}", 200 to "[]", 204 to "")) {
            // The `null` entry skips `serverAnswering`, so the first round meets the server as
            // `HostedTest` left it. Each pair after it is passed on as status code and body before
            // a new splash is built. The stored credentials stay in `prefs` across all rounds.
            answer?.let { serverAnswering(it.first, it.second) }
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertEquals(LoginActivity::class.java.name, AppHost.nextStarted(splash).component!!.className)
        }
    }

    /**
     * Both fields are filled before the click, so the button's handler reads the typed values. The
     * activity is returned so callers can inspect its dialog or the intent it started.
     */
    private fun logIn(email: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editTextUserName).setText(email)
        login.findViewById<EditText>(R.id.editTextPassword).setText(password)
        login.findViewById<android.view.View>(R.id.loginBtn).performClick()
        return login
    }

    @Test
    fun loginSavesProfileAndOpensMain() {
        val login = logIn("ana@zenleza.com", "ana123")

        assertEquals(MainActivity::class.java.name, AppHost.nextStarted(login).component!!.className)
        // The profile is expected under `SP_ID`, `SP_NAME`, `SP_LOCATION` and `SP_AVTAR`. The
        // typed email goes under both `SP_USEREMAIL_KEY` and `SP_USERNAME_KEY`, with the password
        // next to it. Those are the same two keys the splash tests seed.
        assertEquals("1", prefs.getString("SP_ID", null))
        assertEquals("Ana López", prefs.getString("SP_NAME", null))
        assertEquals("Zona 10", prefs.getString("SP_LOCATION", null))
        assertEquals("android.resource://com.zenleza.apps/drawable/placeholder", prefs.getString("SP_AVTAR", null))
        assertEquals("ana@zenleza.com", prefs.getString("SP_USEREMAIL_KEY", null))
        assertEquals("ana@zenleza.com", prefs.getString("SP_USERNAME_KEY", null))
        assertEquals("ana123", prefs.getString("SP_PASSWORD_KEY", null))
    }

    @Test
    fun refusedLoginShowsTheServersText() {
        logIn("ana@zenleza.com", "wrong")

        // The expected text is the one StubServer's `login` sends with its 401 when no user
        // matches. `prefs` being empty shows that a refusal stores nothing.
        assertEquals("Usuario o contraseña incorrectos", AppHost.alertMessage())
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun unreadableAnswerShowsAnAlert() {
        // The three cases are a 200 whose object has no profile, a 500 with a plain-text body and
        // a 502 with no body. Each must give the generic alert and leave the progress dialog
        // hidden.
        for ((code, body) in listOf(200 to "{}", 500 to "Internal Server Error", 502 to "")) {
            serverAnswering(code, body)
            val login = logIn("ana@zenleza.com", "ana123")

            assertEquals(AppHost.SOMETHING_WENT_WRONG, AppHost.alertMessage())
            assertFalse(login.progressDialog.isShowing)
            // Closing the alert lets the next round's `alertMessage` read that round's own alert.
            closeAlert()
        }
    }

    @Test
    fun unreachableServerShowsNoConnection() {
        // The server is stopped before the click, so the login cannot connect at all. That case
        // expects its own text rather than `SOMETHING_WENT_WRONG`.
        server.stop()

        logIn("ana@zenleza.com", "ana123")

        assertEquals("Imposible conectarse a Internet", AppHost.alertMessage())
    }
}

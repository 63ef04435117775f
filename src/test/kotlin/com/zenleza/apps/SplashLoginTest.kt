package com.zenleza.apps

import com.zenleza.apps.activites.LoginActivity
import com.zenleza.apps.activites.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashLoginTest {

    @Test
    fun splashWithoutStoredUserOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(LoginActivity::class.java.name, AppHost.nextStarted(splash).component!!.className)
        assertTrue(splash.isFinishing)
    }
}

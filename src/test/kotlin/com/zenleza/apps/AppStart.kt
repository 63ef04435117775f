package com.zenleza.apps

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zenleza.apps.activites.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its host would: the stub server, then the manifest's launcher activity, until
 * a screen shows; prints that screen. Run by name only (README), not in the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        AppHost.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = AppHost.nextStarted(splash)
        // Robolectric does not follow startActivity, so the started intent's class is built by
        // hand.
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        println("Screen: ${screen.javaClass.name}")
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown) return
        // EditText is checked first because it is also a TextView, and it prints its hint even
        // when empty.
        if (view is EditText) println("  [${view.hint}] ${view.text}")
        else if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

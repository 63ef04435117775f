package com.zenleza.apps

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/**
 * The host's part that Robolectric leaves undone, shared by the start and the tests: the stub
 * server, and running the main looper until the app's callbacks have done their work.
 */
object AppHost {

    /** Starts the stub server on 127.0.0.1, points the app at it and gives Picasso its context. */
    fun start(): StubServer {
        // As on a device: Retrofit delivers its callbacks on the main looper only on a Dalvik VM.
        System.setProperty("java.vm.name", "Dalvik")
        val server = StubServer()
        Constants.baseUrl = server.baseUrl
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return server
    }

    /** Runs the main looper until condition holds; fails after ten seconds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits for the next activity that activity starts. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** Waits for a dialog other than a progress dialog and gives its message. */
    fun alertMessage(): String {
        var message: CharSequence? = null
        waitUntil {
            message = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is ProgressDialog }
                ?.findViewById<TextView>(android.R.id.message)?.text
            message != null
        }
        return message.toString()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
}

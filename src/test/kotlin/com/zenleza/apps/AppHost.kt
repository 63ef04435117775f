package com.zenleza.apps

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.net.InetSocketAddress
import java.time.Duration

/**
 * The host's part that Robolectric leaves undone, shared by the start and the tests: the stub
 * server, and running the main looper until the app's callbacks have done their work.
 */
object AppHost {
    /**
     * Must match the app's generic alert text character for character, because tests compare whole
     * strings.
     */
    const val SOMETHING_WENT_WRONG = "Ups! algo salió mal. Intente nuevamente."

    /** Starts the stub server on 127.0.0.1, points the app at it and gives Picasso its context. */
    fun start(): StubServer {
        // As on a device: Retrofit delivers its callbacks on the main looper only on a Dalvik VM.
        System.setProperty("java.vm.name", "Dalvik")
        // Set before any screen starts, so every Retrofit built afterwards targets the stub.
        val server = StubServer()
        Constants.baseUrl = server.baseUrl
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return server
    }

    /** Runs the main looper until condition holds; fails after ten seconds. */
    fun waitUntil(condition: () -> Boolean) {
        // Uses wall-clock time because the HTTP reply arrives on another thread in real time, not
        // on looper time.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
            // idleFor runs the callbacks posted so far, and the sleep gives the network thread
            // time to post the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Waits for the next activity that activity starts. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call yields the next started
        // screen or null.
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** Waits for a dialog other than a progress dialog and gives its message. */
    fun alertMessage(): String {
        var message: CharSequence? = null
        waitUntil {
            // While a request runs, the progress dialog is the latest dialog, so it is skipped. A
            // dismissed earlier alert is skipped through isShowing.
            message = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is ProgressDialog }
                ?.findViewById<TextView>(android.R.id.message)?.text
            message != null
        }
        return message.toString()
    }

    /** Binds every item of the recycler's adapter into a row view of its own, as on screen. */
    @Suppress("UNCHECKED_CAST")
    fun rows(recycler: RecyclerView): List<View> {
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each item gets a fresh holder, so no layout pass is needed, and items that would be off
        // screen are still bound.
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(recycler, adapter.getItemViewType(position))
                .also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    /** The texts of the views with these ids in a row. */
    fun texts(row: View, vararg ids: Int) = ids.map { row.findViewById<TextView>(it).text.toString() }

    /** Presses a button (DialogInterface.BUTTON_...) of the latest alert and lets it act. */
    fun clickDialogButton(which: Int) {
        // Handles either AlertDialog class. Any other dialog is left alone, but the looper still
        // idles.
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        // Runs the work the click posted, such as the listener's effect on the preferences.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Places a quote through the server's POST, as the app's QouteDataActivity does. */
    fun postQuote(server: StubServer, quote: PlaceQouteData) {
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(quote))
        // Runs synchronously and discards the response. Closing it frees the connection.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "quote").post(body).build()).execute().close()
    }
}

/** Base of the app's tests: a stub server of its own around each test, and the app's preferences. */
abstract class HostedTest {
    lateinit var server: StubServer
    /**
     * Must have the same name the app reads its preferences from.
     */
    val prefs: SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)

    @Before
    fun startHost() {
        // Each test gets a new stub, so posted quotes never carry over from one test to the next.
        server = AppHost.start()
    }

    private val otherServers = ArrayList<HttpServer>()

    /** Points the app at a server that answers every call with this status and body. */
    fun serverAnswering(code: Int, body: String) {
        // Port 0 lets the system choose a free port.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            // HttpServer treats a length of 0 as chunked, so an empty body needs -1.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        other.start()
        otherServers.add(other)
        // The trailing slash is required for Retrofit's relative paths. The stub keeps running but
        // is no longer called.
        Constants.baseUrl = "http://127.0.0.1:${other.address.port}/"
    }

    /** Closes the latest alert, so that the next one can be told apart. */
    fun closeAlert() = ShadowDialog.getLatestDialog().dismiss()

    @After
    fun stopHost() {
        server.stop()
        // A delay of 0 stops the server without waiting for open exchanges.
        otherServers.forEach { it.stop(0) }
    }
}

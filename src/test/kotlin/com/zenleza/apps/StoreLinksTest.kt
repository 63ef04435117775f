/*
 * Robolectric tests of two MainActivity buttons and of CustomTabHelper's browser choice. The price
 * button should lead to PrecioActivity listing competitors, or to an alert when the server fails.
 * The website button should open a Custom Tab in a browser picked by `getPackageNameToUse`.
 * Browsers are faked by registering activities, and optionally Custom Tabs services, in
 * Robolectric's shadow package manager before the activity or helper looks them up.
 * `sPackageNameToUse` is static, so it is reset to null before every test to keep one test's
 * choice from reaching the next.
 */
package com.zenleza.apps

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.ListView
import com.zenleza.apps.activites.MainActivity
import com.zenleza.apps.activites.PrecioActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreLinksTest : HostedTest() {
    /**
     * This is the same application whose package manager `installBrowser` changes and that
     * `chosen()` hands to the helper.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This must be the address the website button opens, since
     * `websiteOpensACustomTabInTheChosenBrowser` compares the started intent's data with it.
     */
    private val url = "https://store.example/"

    @Before
    fun setUp() {
        CustomTabHelper.sPackageNameToUse = null
    }

    /**
     * Registers a stand-in browser for https links, with or without the Custom Tabs service; the
     * one of highest priority is the default that resolveActivity gives.
     */
    private fun installBrowser(packageName: String, customTabs: Boolean, priority: Int = 0) {
        val packageManager = shadowOf(context.packageManager)
        val activity = ComponentName(packageName, "$packageName.Browser")
        // The filter's view action, default category and https scheme let the activity match a
        // view intent for `url`.
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            // Among matching activities, a higher priority makes this one the default.
            this.priority = priority
        })
        if (customTabs) {
            val service = ComponentName(packageName, "$packageName.Tabs")
            packageManager.addServiceIfNotPresent(service)
            // The service is registered under the action that Custom Tabs browsers declare, so
            // only browsers installed with `customTabs` set count as supporting it.
            packageManager.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        }
    }

    /**
     * Each call builds a fresh helper; the static field reset in `setUp` is what keeps calls
     * independent.
     */
    private fun chosen(): String? = CustomTabHelper().getPackageNameToUse(context, url)

    @Test
    fun competitorsAreListed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnprecio).performClick()

        // The intent main started is passed to `buildActivity`, so PrecioActivity is created with
        // whatever extras that click put on it.
        val precio = Robolectric.buildActivity(PrecioActivity::class.java, AppHost.nextStarted(main)).setup().get()

        val adapter = precio.findViewById<ListView>(R.id.companiesListView).adapter
        // List equality checks the count, the names and their order together.
        assertEquals(listOf("Ferretería El Martillo", "Construrama Central", "Casa de la Herramienta"),
            (0 until adapter.count).map { adapter.getItem(it) })
    }

    @Test
    fun competitorsErrorShowsAnAlert() {
        // The server is set to fail before main is built. The click therefore stays on main,
        // showing the alert with the dialog hidden.
        serverAnswering(500, "Internal Server Error")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<View>(R.id.btnprecio).performClick()

        assertEquals(AppHost.SOMETHING_WENT_WRONG, AppHost.alertMessage())
        assertFalse(main.progressDialog.isShowing)
    }

    @Test
    fun websiteOpensACustomTabInTheChosenBrowser() {
        installBrowser("org.example.browser", true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<View>(R.id.btnWebsite).performClick()

        val tab = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse(url), tab.data)
        // The package pins the tab to the browser that was chosen, here the only one installed.
        assertEquals("org.example.browser", tab.`package`)
    }

    @Test
    fun websiteWithoutCustomTabsBrowserDoesNothing() {
        installBrowser("org.example.plain", false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<View>(R.id.btnWebsite).performClick()

        // With only a browser lacking the service installed, no intent is started at all.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun theOnlySupporterIsChosen() {
        installBrowser("org.example.plain", false)
        installBrowser("org.example.tabs", true)

        // The plain browser is registered first and is the only other candidate, yet the one with
        // the service is picked.
        assertEquals("org.example.tabs", chosen())
    }

    @Test
    fun theDefaultBrowserIsChosenAmongSupporters() {
        installBrowser(CustomTabHelper.STABLE_PACKAGE, true)
        // Both browsers support Custom Tabs, and the priority of 1 makes `org.example.default` the
        // default, so it wins over `STABLE_PACKAGE`.
        installBrowser("org.example.default", true, priority = 1)

        assertEquals("org.example.default", chosen())
    }

    @Test
    fun chromeBuildsAreChosenInOrderWhenTheDefaultDoesNotSupport() {
        installBrowser("org.example.plain", false, priority = 1)
        installBrowser(CustomTabHelper.LOCAL_PACKAGE, true)
        installBrowser(CustomTabHelper.DEV_PACKAGE, true)
        installBrowser(CustomTabHelper.BETA_PACKAGE, true)

        // The default has no support and none of the three supporters is the default, so the pick
        // falls back to a fixed order. In that order `BETA_PACKAGE` comes before `DEV_PACKAGE` and
        // `LOCAL_PACKAGE`, even though `LOCAL_PACKAGE` was registered first.
        assertEquals(CustomTabHelper.BETA_PACKAGE, chosen())
    }
}

/*
 * Tests the parts that several screens share: the side menu with the stored profile, the toolbar's
 * cart and back buttons, logout, the cart-update receivers and QuotationsFirstActivity's content
 * frame. setUp stores a signed-in profile and an empty cart in the app's preferences. Each test
 * builds its screens fresh with Robolectric and drives them through clicks and dialog buttons.
 */
package com.zenleza.apps

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.zenleza.apps.activites.AddQuoteActivity
import com.zenleza.apps.activites.LoginActivity
import com.zenleza.apps.activites.MainActivity
import com.zenleza.apps.activites.PreQuotationActivity
import com.zenleza.apps.activites.QuotationsFirstActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest : HostedTest() {

    @Before
    fun setUp() {
        // The avatar is an android.resource URI of a drawable in the app, so Picasso can load it
        // without the network.
        prefs.edit().putString("SP_ID", "1").putString("SP_NAME", "Ana López").putString("SP_LOCATION", "Zona 10")
            .putString("SP_USEREMAIL_KEY", "ana@zenleza.com").putString("SP_USERNAME_KEY", "ana@zenleza.com")
            .putString("SP_AVTAR", "android.resource://com.zenleza.apps/drawable/placeholder")
            .putString("SP_QOUTE_PRODUCTS", "{\"productsList\":{}}").commit()
    }

    /**
     * Checks name, email and location, then toggles the menu: the first click shows it and the
     * second hides it as GONE.
     */
    private fun assertProfileMenu(activity: Activity) {
        val menu = activity.findViewById<View>(R.id.customMenuLayout)
        assertEquals(listOf("Ana López", "ana@zenleza.com", "Zona 10"),
            AppHost.texts(menu, R.id.menuTvName, R.id.menuTvEmail, R.id.menuTvPortals))
        val avatar = activity.findViewById<ImageView>(R.id.menu_profileImg)

        activity.findViewById<View>(R.id.menuLLBtn).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        // Picasso sets its own drawable once the stored avatar's image is loaded.
        AppHost.waitUntil { avatar.drawable?.javaClass?.simpleName == "PicassoDrawable" }
        activity.findViewById<View>(R.id.menuLLBtn).performClick()
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun sideMenuShowsTheProfileOnMainAndBaseScreens() {
        assertProfileMenu(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // AddQuoteActivity stands for the screens built on BaseActivity.
        assertProfileMenu(Robolectric.buildActivity(AddQuoteActivity::class.java).setup().get())
    }

    @Test
    fun toolbarOpensCartAndGoesBack() {
        val screen = Robolectric.buildActivity(AddQuoteActivity::class.java).setup().get()

        screen.findViewById<View>(R.id.menu_bagIcon).performClick()
        // Robolectric does not launch it; the test reads the intent the click started.
        val cart = shadowOf(screen).nextStartedActivity
        assertEquals(PreQuotationActivity::class.java.name, cart.component!!.className)
        // Compared as the whole flag set, so adding another flag to this intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, cart.flags)

        screen.findViewById<View>(R.id.menu_backBtn).performClick()
        // Back finishes the screen instead of starting one.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun confirmedLogoutClearsEverythingAndOpensLogin() {
        val screen = Robolectric.buildActivity(QuotationsFirstActivity::class.java).setup().get()

        screen.findViewById<View>(R.id.menuTvLogout).performClick()
        // clickDialogButton presses the confirmation's positive button and idles the main looper
        // so that its action runs.
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        // Confirming logout clears every stored preference, not only the profile, then opens login
        // and finishes.
        assertTrue(prefs.all.isEmpty())
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cancelledLogoutKeepsEverything() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<View>(R.id.menuTvLogout).performClick()
        AppHost.clickDialogButton(DialogInterface.BUTTON_NEGATIVE)

        // Cancelling keeps the user and the cart and starts nothing.
        assertEquals("1", prefs.getString("SP_ID", null))
        assertEquals("{\"productsList\":{}}", prefs.getString("SP_QOUTE_PRODUCTS", null))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /**
     * Counts the registered receivers that listen for BROADCAST_CART_UPDATED, across all live
     * screens.
     */
    private fun cartReceivers() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .count { it.intentFilter.hasAction("BROADCAST_CART_UPDATED") }

    @Test
    fun cartReceiversAreTheAppsOwnAndCloseWithTheirScreens() {
        // Picasso's receiver takes system broadcasts only, which need no export flag on a device.
        Picasso.get()
        // As on Android 14: a receiver registered without an export flag is refused.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        // The property is cleared in finally so that later tests register receivers unchecked.
        try {
            val screens = listOf(MainActivity::class.java, PreQuotationActivity::class.java, AddQuoteActivity::class.java)
                .map { Robolectric.buildActivity(it).setup() }
            // MainActivity one, PreQuotationActivity its own and BaseActivity's, AddQuoteActivity BaseActivity's.
            assertEquals(4, cartReceivers())

            // Taking each screen through pause, stop and destroy must unregister every one of its
            // cart receivers.
            screens.forEach { it.pause().stop().destroy() }

            assertEquals(0, cartReceivers())
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags")
        }
    }

    @Test
    fun quotationsFirstShowsItsLayoutInTheBaseFrame() {
        val screen = Robolectric.buildActivity(QuotationsFirstActivity::class.java).setup().get()

        val frame = screen.findViewById<FrameLayout>(R.id.main_content_below)
        assertEquals(1, frame.childCount)
        // The frame holds one inflated layout whose first child is the "Cotizaciones" title.
        assertEquals("Cotizaciones", ((frame.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())
    }
}

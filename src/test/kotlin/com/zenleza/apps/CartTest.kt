/*
 * Tests the cart screen and the quote form against the stub server that HostedTest starts for each
 * test. setUp stores a cart of two lines in the app's preferences through Helper. Each test opens
 * a fresh screen, acts on its views, and checks the screen texts and the cart read back from the
 * preferences. The sending tests also check the JSON the stub server recorded.
 */
package com.zenleza.apps

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenleza.apps.activites.AddQuoteActivity
import com.zenleza.apps.activites.MainActivity
import com.zenleza.apps.activites.PreQuotationActivity
import com.zenleza.apps.activites.QouteDataActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CartTest : HostedTest() {

    @Before
    fun setUp() {
        // User id 1; the posted quote's userid comes from here.
        prefs.edit().putString("SP_ID", "1").commit()
        val drill = SkuProduct(11, "TAL-100", "Taladro percutor 600W", "", 450.0, 450.0, 12, "instock", "", 0)
        Helper.addProductToCart(prefs, drill)
        // A second add of the same SKU raises its quantity to 2 instead of adding a line, so the
        // cart totals 2 × 450 + 85 = 985.
        Helper.addProductToCart(prefs, drill)
        Helper.addProductToCart(prefs, SkuProduct(13, "MAR-010", "Martillo de uña 16 oz", "", 85.0, 85.0, 40, "instock", "", 0))
    }

    /**
     * Built on each call, so it reads the preferences as they stand; tests that change the cart do
     * so first.
     */
    private fun cart() = Robolectric.buildActivity(PreQuotationActivity::class.java).setup().get()

    /** Rows of the cart by SKU: price, quantity, line total. */
    private fun rows(cart: PreQuotationActivity) = AppHost.rows(cart.findViewById(R.id.recyclerViewAllProducts)).associate {
        AppHost.texts(it, R.id.productNameRecyclerViewTV)[0] to it
    }

    private fun rowTexts(row: View) = AppHost.texts(row, R.id.productPriceRecyclerViewTV,
        R.id.productQuantityRecyclerViewTV, R.id.productTotalPriceRecyclerViewTV)

    private fun total(cart: PreQuotationActivity) = cart.findViewById<TextView>(R.id.totalPriceTV).text.toString()

    @Test
    fun cartChangesQuantitiesRemovesAndKeepsTheTotal() {
        val cart = cart()
        val drill = rows(cart).getValue("Taladro percutor 600W")
        assertEquals(listOf("Q 450.00", "2", "Q 900.00"), rowTexts(drill))
        assertEquals("Q 985.00", total(cart))

        // Quantity 3 gives a line of 3 × 450 = 1,350 and a total of 1,350 + 85 = 1,435, shown with
        // a grouping comma.
        drill.findViewById<View>(R.id.increaseQuantityOfProduct).performClick()
        // The total may not change within the click itself, so it is polled on the main looper.
        AppHost.waitUntil { total(cart) == "Q 1,435.00" }
        assertEquals(3, Helper.getCartProducts(prefs)["TAL-100"]!!.quantity)
        assertEquals(listOf("Q 450.00", "3", "Q 1,350.00"), rowTexts(rows(cart).getValue("Taladro percutor 600W")))

        drill.findViewById<View>(R.id.decreaseQuantityOfProduct).performClick()
        AppHost.waitUntil { total(cart) == "Q 985.00" }
        assertEquals(2, Helper.getCartProducts(prefs)["TAL-100"]!!.quantity)

        // Removal asks for confirmation; the positive button removes the hammer, leaving 900.
        rows(cart).getValue("Martillo de uña 16 oz").findViewById<View>(R.id.removeproductRecyclerViewBtn).performClick()
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        AppHost.waitUntil { total(cart) == "Q 900.00" }
        assertEquals(listOf("Taladro percutor 600W"), rows(cart).keys.toList())
        assertEquals(setOf("TAL-100"), Helper.getCartProducts(prefs).keys)
    }

    @Test
    fun decreaseAtOneThenCancelKeepsTheItem() {
        // Brings the drill down to quantity 1 before the screen opens.
        Helper.changeQuantity(prefs, "TAL-100", -1)
        val cart = cart()

        rows(cart).getValue("Taladro percutor 600W").findViewById<View>(R.id.decreaseQuantityOfProduct).performClick()
        // Decreasing at 1 asks before removing; the negative button keeps the line at 1 and the
        // total at 450 + 85 = 535.
        AppHost.clickDialogButton(DialogInterface.BUTTON_NEGATIVE)

        assertEquals(1, Helper.getCartProducts(prefs)["TAL-100"]!!.quantity)
        assertEquals("1", rowTexts(rows(cart).getValue("Taladro percutor 600W"))[1])
        assertEquals("Q 535.00", total(cart))
    }

    @Test
    fun emptyCartHidesSubmit() {
        prefs.edit().putString("SP_QOUTE_PRODUCTS", "").commit()

        // An empty cart leaves the submit button INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, cart().findViewById<View>(R.id.postQouteBtn).visibility)
    }

    @Test
    fun cartButtonsOpenAddQuoteAndQuoteData() {
        val cart = cart()

        cart.findViewById<View>(R.id.scanNewProductBtn).performClick()
        // nextStartedActivity takes each started intent off the queue, so the second read sees the
        // second start.
        assertEquals(AddQuoteActivity::class.java.name, shadowOf(cart).nextStartedActivity.component!!.className)
        cart.findViewById<View>(R.id.postQouteBtn).performClick()
        assertEquals(QouteDataActivity::class.java.name, shadowOf(cart).nextStartedActivity.component!!.className)
    }

    /**
     * Fills name, email, number and NIT in that order and presses send, so fields must hold at
     * least four values.
     */
    private fun send(vararg fields: String): QouteDataActivity {
        val data = Robolectric.buildActivity(QouteDataActivity::class.java).setup().get()
        listOf(R.id.qouteDataNameET, R.id.qouteDataEmailET, R.id.qouteDataNumberET, R.id.qouteDataNitET)
            .forEachIndexed { i, id -> data.findViewById<EditText>(id).setText(fields[i]) }
        data.findViewById<View>(R.id.placeQouteBtn).performClick()
        return data
    }

    @Test
    fun sendingPostsTheCartAndEmptiesIt() {
        val data = send("Juan Pérez", "juan@correo.com", "5551-2345", "1234567-8")

        assertEquals("Cotización enviada", AppHost.alertMessage())
        assertEquals("", prefs.getString("SP_QOUTE_PRODUCTS", null))
        val posted = server.postedQuotes.single()
        assertEquals(1, posted["userid"].asInt)
        assertEquals(LocalDate.now().toString(), posted["date"].asString)
        assertEquals(listOf("Juan Pérez", "juan@correo.com", "5551-2345", "1234567-8"),
            listOf("name", "email", "phone", "nit").map { posted[it].asString })
        // Compared as a set, so item order is free; the amount is quantity times price as a
        // Double, 2 × 450 = 900.0.
        assertEquals(setOf("TAL-100 2 900.0", "MAR-010 1 85.0"), posted["items"].asJsonArray.map {
            val item = it.asJsonObject
            "${item["sku"].asString} ${item["qty"].asString} ${item["amount"].asString}"
        }.toSet())
        // The total quantity is 2 + 1 = 3, and the amount is 985 with two decimals as text.
        assertEquals(3, posted["total"].asJsonObject["quantity"].asInt)
        assertEquals("985.00", posted["total"].asJsonObject["amount"].asString)

        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(MainActivity::class.java.name, shadowOf(data).nextStartedActivity.component!!.className)
        assertTrue(data.isFinishing)
    }

    @Test
    fun totalIsSentWithADotAndALeadingZeroInAnyLocale() {
        prefs.edit().putString("SP_QOUTE_PRODUCTS", "").commit()
        Helper.addProductToCart(prefs, SkuProduct(14, "TOR-001", "Tornillo 1/4", "", 0.5, 0.5, 500, "instock", "", 0))
        val locale = Locale.getDefault()
        // In German 0.5 would print as 0,50, yet the amount must still be 0.50. The old default
        // returns in finally so that later tests are unaffected.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("0.50", Helper.getPlaceQouteData(prefs, "Juan Pérez", "", "", "").total.amount)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun failedSendingShowsAnAlertAndKeepsTheCart() {
        // Covers a 500 with plain text, a 200 with an empty JSON object and a 200 with non-JSON
        // text. Each must give the generic alert and hide the progress dialog, and closeAlert lets
        // the next loop wait for a new alert.
        for ((code, body) in listOf(500 to "Internal Server Error", 200 to "{}", 200 to "OK")) {
            serverAnswering(code, body)
            val data = send("Juan Pérez", "juan@correo.com", "5551-2345", "1234567-8")

            assertEquals(AppHost.SOMETHING_WENT_WRONG, AppHost.alertMessage())
            assertFalse(data.progressDialog.isShowing)
            closeAlert()
        }
        // Both lines survive every failed send.
        assertEquals(2, Helper.getCartProducts(prefs).size)
    }

    @Test
    fun allFieldsEmptyShowsToastAndSendsNothing() {
        send("", "", "", "")
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Por favor, llene los siguientes detalles", ShadowToast.getTextOfLatestToast())
        assertEquals(Helper.getCartProducts(prefs).size, 2)
        assertTrue(server.postedQuotes.isEmpty())
    }
}

/*
 * Tests finding products from AddQuoteActivity against the stub server. Robolectric does not
 * launch started activities, so each test takes the intent a screen started, via
 * AppHost.nextStarted, and builds the next screen from it with the server's JSON in its extras.
 * Searches by SKU lead to ScanedProductResultActivity, searches by name to the SearchByName list,
 * and errors to alerts.
 */
package com.zenleza.apps

import android.graphics.Paint
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenleza.apps.activites.AddQuoteActivity
import com.zenleza.apps.activites.PreQuotationActivity
import com.zenleza.apps.activites.ScanedProductResultActivity
import com.zenleza.apps.activites.SearchByName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProductsTest : HostedTest() {

    /**
     * Types text into the field and presses the given search button.
     */
    private fun find(text: String, button: Int): AddQuoteActivity {
        val add = Robolectric.buildActivity(AddQuoteActivity::class.java).setup().get()
        add.findViewById<EditText>(R.id.addQuoteText).setText(text)
        add.findViewById<View>(button).performClick()
        return add
    }

    /**
     * Searches by SKU, then builds the result screen from the started intent so that it reads the
     * reply's JSON.
     */
    private fun product(sku: String): ScanedProductResultActivity {
        val add = find(sku, R.id.findBySkuBtn)
        return Robolectric.buildActivity(ScanedProductResultActivity::class.java, AppHost.nextStarted(add)).setup().get()
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id)

    @Test
    fun skuShowsTheProduct() {
        val result = product("TAL-100")

        // Prices on this screen read "Q450.00", without the space the cart puts after Q.
        assertEquals(listOf("Taladro percutor 600W", "SKU TAL-100", "Q450.00"), AppHost.texts(result.window.decorView,
            R.id.productNameTV, R.id.productSkuTV, R.id.productRegPrice))
        assertEquals("Taladro con mandril de 13 mm", text(result, R.id.productDescriptionTV).text.toString().trim())
        // With no sale price, TAL-100 hides the sale price and its label, and its regular price
        // carries no strike-through.
        assertEquals(View.GONE, text(result, R.id.productPrice).visibility)
        assertEquals(View.GONE, text(result, R.id.productPriceLbl).visibility)
        assertEquals(0, text(result, R.id.productRegPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
    }

    @Test
    fun productOnSaleShowsSalePriceAndStrikesRegular() {
        val result = product("TAL-200")

        // TAL-200 is on sale, so the sale price shows and the regular price is struck through.
        assertEquals("Q799.50", text(result, R.id.productPrice).text.toString())
        assertEquals(View.VISIBLE, text(result, R.id.productPrice).visibility)
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, text(result, R.id.productRegPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
    }

    @Test
    fun unknownSkuShowsTheServersText() {
        find("NO-EXISTE", R.id.findBySkuBtn)

        // The server's error text is shown as is.
        assertEquals("Producto no encontrado", AppHost.alertMessage())
    }

    @Test
    fun unreadableErrorsShowAnAlert() {
        val add = find("taladro", R.id.findByNameBtn)
        val list = Robolectric.buildActivity(SearchByName::class.java, AppHost.nextStarted(add)).setup().get()
        // Switched after the list is built, so the row's request and the next SKU search both get
        // a plain-text 500.
        serverAnswering(500, "Internal Server Error")

        AppHost.rows(list.findViewById(R.id.recyclerSearchByName))[0].findViewById<View>(R.id.searchByNameButton).performClick()
        assertEquals(AppHost.SOMETHING_WENT_WRONG, AppHost.alertMessage())
        // Closed so that the next alertMessage waits for a new dialog.
        closeAlert()
        find("TAL-100", R.id.findBySkuBtn)
        assertEquals(AppHost.SOMETHING_WENT_WRONG, AppHost.alertMessage())
    }

    @Test
    fun blankFieldSendsNothing() {
        val add = find(" ", R.id.findByNameBtn)

        // A single space counts as blank, so not even the progress dialog appears.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(add).nextStartedActivity)
    }

    @Test
    fun nameSearchListsMatchesAndOpensOne() {
        val add = find("taladro", R.id.findByNameBtn)
        val list = Robolectric.buildActivity(SearchByName::class.java, AppHost.nextStarted(add)).setup().get()
        val rows = AppHost.rows(list.findViewById(R.id.recyclerSearchByName))

        // Rows keep the server's order and show the SKU, then the name.
        assertEquals(listOf(listOf("TAL-100", "Taladro percutor 600W"), listOf("TAL-200", "Taladro inalámbrico 20V")),
            rows.map { AppHost.texts(it, R.id.searchByNameSku, R.id.searchByNameProduct) })

        // The second row opens TAL-200's product screen.
        rows[1].findViewById<View>(R.id.searchByNameButton).performClick()
        val result = Robolectric.buildActivity(ScanedProductResultActivity::class.java, AppHost.nextStarted(list)).setup().get()
        assertEquals("SKU TAL-200", text(result, R.id.productSkuTV).text.toString())
    }

    @Test
    fun saveAddsToCartOnceThenIncrementsAndOpensCart() {
        val result = product("TAL-100")

        result.findViewById<View>(R.id.saveProductBtn).performClick()
        assertEquals(PreQuotationActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)
        // The first save adds the product with quantity 1 and opens the cart.
        assertEquals(1, Helper.getCartProducts(prefs)["TAL-100"]!!.quantity)

        result.findViewById<View>(R.id.saveProductBtn).performClick()
        // A second save raises the same line to 2 instead of adding a line.
        assertEquals(2, Helper.getCartProducts(prefs)["TAL-100"]!!.quantity)
        assertEquals(1, Helper.getCartProducts(prefs).size)
    }

    @Test
    fun closeGoesBack() {
        val result = product("TAL-100")

        result.findViewById<View>(R.id.closeBtn).performClick()

        assertTrue(result.isFinishing)
    }
}

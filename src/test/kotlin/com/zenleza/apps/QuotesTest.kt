/*
 * Tests listing, searching and opening quotes. setUp places three quotes through the stub server's
 * POST, two for user 1 and one for user 2, and signs in as user 1, so only the first two may
 * appear. Each screen is built from the intent the previous one started, and rows are bound with
 * AppHost.rows to read their texts.
 */
package com.zenleza.apps

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zenleza.apps.activites.AddQuoteActivity
import com.zenleza.apps.activites.AllQuotationsActivity
import com.zenleza.apps.activites.MainActivity
import com.zenleza.apps.activites.QuoteViewActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuotesTest : HostedTest() {

    @Before
    fun setUp() {
        prefs.edit().putString("SP_ID", "1").commit()
        // Item amounts 900 + 255 give the total 1155.00; posted first, this quote is shown as
        // 00001.
        AppHost.postQuote(server, PlaceQouteData(1, "2026-12-01", "Juan Pérez", "juan@correo.com", "5551-2345",
            "1234567-8", arrayListOf(Item("TAL-100", "2", "900.0"), Item("MAR-010", "3", "255.0")), Total(5, "1155.00")))
        AppHost.postQuote(server, PlaceQouteData(1, "2026-12-05", "Marta Gómez", "marta@correo.com", "4444",
            "7654321", arrayListOf(Item("BRO-050", "1", "25.0")), Total(1, "25.00")))
        // Another user's quote, which must stay out of user 1's list and searches.
        AppHost.postQuote(server, PlaceQouteData(2, "2026-12-06", "Otro Cliente", "otro@correo.com", "1",
            "999", arrayListOf(Item("BRO-050", "1", "25.0")), Total(1, "25.00")))
    }

    /**
     * MainActivity's quotes button fetches the list and starts AllQuotationsActivity with it.
     */
    private fun openList(): AllQuotationsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.cotizacionesBtn).performClick()
        return Robolectric.buildActivity(AllQuotationsActivity::class.java, AppHost.nextStarted(main)).setup().get()
    }

    /**
     * The columns are date, quote id, name, branch, NIT and total.
     */
    private fun rows(list: AllQuotationsActivity) =
        AppHost.rows(list.findViewById(R.id.recyclerviewAllQoutes)).map {
            AppHost.texts(it, R.id.allQouteDate, R.id.allQouteQouteId, R.id.allQouteName, R.id.allQouteBranchOffice,
                R.id.allQouteNit, R.id.allQoutePrice)
        }

    private fun search(list: AllQuotationsActivity, text: String) {
        list.findViewById<EditText>(R.id.searchQuoteText).setText(text)
        list.findViewById<View>(R.id.searchQuoteBtn).performClick()
    }

    @Test
    fun listsTheUsersQuotes() {
        // Dates turn from yyyy-MM-dd into dd/MM/yyyy, ids are padded to five digits and totals get
        // a grouping comma.
        assertEquals(listOf(
            listOf("01/12/2026", "00001", "Juan Pérez", "Zona 10", "1234567-8", "Q 1,155.00"),
            listOf("05/12/2026", "00002", "Marta Gómez", "Zona 10", "7654321", "Q 25.00")), rows(openList()))
    }

    @Test
    fun searchListsOnlyMatchingQuotes() {
        val list = openList()

        search(list, "marta")
        // The search result arrives later, so the row count is polled.
        AppHost.waitUntil { list.findViewById<RecyclerView>(R.id.recyclerviewAllQoutes).adapter!!.itemCount == 1 }

        assertEquals("Marta Gómez", rows(list).single()[2])
    }

    @Test
    fun searchWithoutMatchShowsTheServersText() {
        val list = openList()

        search(list, "nadie")

        assertEquals("No se encontraron cotizaciones", AppHost.alertMessage())
        // A search without a match shows the server's text and leaves the two rows in place.
        assertEquals(2, rows(list).size)
    }

    @Test
    fun unreadableErrorsShowAnAlert() {
        val list = openList()
        // Bound before the switch, so its button later calls the failing server.
        val row = AppHost.rows(list.findViewById(R.id.recyclerviewAllQoutes))[0]
        // From here every request gets a plain-text 500. The search, the row's view button and
        // MainActivity's list button each give the generic alert, and the list and main screens
        // also hide their progress dialog.
        serverAnswering(500, "Internal Server Error")

        search(list, "marta")
        assertEquals(AppHost.SOMETHING_WENT_WRONG, AppHost.alertMessage())
        assertFalse(list.progressDialog.isShowing)
        closeAlert()
        row.findViewById<View>(R.id.btnViewQoute).performClick()
        assertEquals(AppHost.SOMETHING_WENT_WRONG, AppHost.alertMessage())
        closeAlert()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.cotizacionesBtn).performClick()
        assertEquals(AppHost.SOMETHING_WENT_WRONG, AppHost.alertMessage())
        assertFalse(main.progressDialog.isShowing)
    }

    @Test
    fun openingARowShowsTheQuote() {
        val list = openList()
        AppHost.rows(list.findViewById(R.id.recyclerviewAllQoutes))[0].findViewById<View>(R.id.btnViewQoute).performClick()

        val view = Robolectric.buildActivity(QuoteViewActivity::class.java, AppHost.nextStarted(list)).setup().get()

        // The quote view adds labels, drops the dash from the phone (5551-2345 becomes 55512345)
        // and shows the total without a grouping comma.
        assertEquals(listOf("Juan Pérez", "Sucursal Zona 10", "Nit. 1234567-8", "Tel. 55512345", "juan@correo.com",
            "Total: Q 1155.00", "00001", "01/12/2026"),
            AppHost.texts(view.window.decorView, R.id.qouteViewNameTV, R.id.qouteViewSucursalTV, R.id.qouteViewNitTV,
                R.id.qouteViewPhoneTV, R.id.qouteViewEmailTV, R.id.qouteViewTotalTV, R.id.qouteViewQuoteIDTV,
                R.id.qouteViewDateTV))
        // Each row shows the name, a unit price equal to amount over quantity (900 / 2 = 450, 255
        // / 3 = 85), the quantity and the line amount.
        assertEquals(listOf(listOf("Taladro percutor 600W", "Q 450.00", "2", "Q 900.00"),
            listOf("Martillo de uña 16 oz", "Q 85.00", "3", "Q 255.00")),
            AppHost.rows(view.findViewById(R.id.recyclerViewQouteView))
                .map { AppHost.texts(it, R.id.nameRV, R.id.priceRV, R.id.quantityRV, R.id.totalRV) })
    }

    @Test
    fun cotizarOnAQuoteOpensAddQuote() {
        // Fetches quote 1 straight from the stub server and passes its raw JSON as the
        // "quote_data" extra, skipping the list.
        val quote = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "quote?id=1").build()).execute().body()!!.string()
        val intent = Intent(RuntimeEnvironment.getApplication(), QuoteViewActivity::class.java).putExtra("quote_data", quote)
        val view = Robolectric.buildActivity(QuoteViewActivity::class.java, intent).setup().get()

        view.findViewById<View>(R.id.cotizarBtn).performClick()

        assertEquals(AddQuoteActivity::class.java.name, AppHost.nextStarted(view).component!!.className)
    }
}

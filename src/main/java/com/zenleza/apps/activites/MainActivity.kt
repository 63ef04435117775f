/*
 * Home screen that fills a side menu from values saved in the "SHARED_PREF" preferences and sends
 * the user on to other screens. Two buttons show the progress dialog, fetch JSON text from the
 * server through Retrofit, and on success pass the raw body as a string extra to the next
 * activity. Every failure path goes through showAlert, which also closes the progress dialog. A
 * receiver for "BROADCAST_CART_UPDATED" is registered on the application context in onCreate and
 * is unregistered in onDestroy; the application context outlives this activity, so that pairing
 * must be kept.
 */
package com.zenleza.apps.activites

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.zenleza.apps.Constants
import com.zenleza.apps.CustomTabHelper
import com.zenleza.apps.Helper
import com.zenleza.apps.R
import com.zenleza.apps.interfaces.AllQoutesInterface
import com.zenleza.apps.interfaces.CompaniesInterface
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class MainActivity : AppCompatActivity() {

    /**
     * Read in onCreate for the menu texts and in requestAllQoutes for SP_ID, and handed to
     * Helper.showLogoutAlert.
     */
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Shown by a click handler just before a request; a success branch dismisses it after starting
     * the next screen, and every error branch dismisses it through showAlert.
     */
    lateinit var progressDialog: ProgressDialog
    lateinit var customTabHelper: CustomTabHelper
    private lateinit var cartReceiver: BroadcastReceiver

    companion object {
        /**
         * Used twice by btnWebsite: to choose a browser package and as the address opened in the
         * custom tab.
         */
        private const val MINDORKS_PUBLICATION = "https://store.example/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        customTabHelper = CustomTabHelper()
        // The same preferences file name PreQuotationActivity opens for the cart.
        sharedPreferences = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)

        progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Cargando")
        progressDialog.setMessage("Un momento por favor")

        // getString falls back to an empty string, so a missing key shows empty text rather than
        // failing.
        menuTvName.text = sharedPreferences.getString("SP_NAME","")
        menuTvEmail.text = sharedPreferences.getString("SP_USEREMAIL_KEY","")
        menuTvPortals.text = sharedPreferences.getString("SP_LOCATION","")

        val picasso = Picasso.get()
        val uri: Uri = Uri.parse(sharedPreferences.getString("SP_AVTAR",""))
        // fit() makes Picasso scale the image to the view's measured size before it is set.
        picasso.load(uri).fit().into(menu_profileImg)

        menuLLBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Any state other than GONE, INVISIBLE included, counts as shown, so the next
                // click sets it to GONE.
                if (customMenuLayout.visibility==View.GONE){
                    customMenuLayout.visibility = View.VISIBLE
                } else {
                    customMenuLayout.visibility = View.GONE
                }
            }
        })

        cotizarBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(this@MainActivity, AddQuoteActivity::class.java))
            }
        })

        cotizacionesBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The dialog is shown before the request starts because the request is
                // asynchronous; only the callback closes it.
                progressDialog.show()
                requestAllQoutes()
            }
        })

        menu_bagIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(this@MainActivity, PreQuotationActivity::class.java))
            }
        })

        //NOTIFICAR CUANDO SE ACTUALICE EL CARRITO
        cartReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                cartUpdated()
            }
        }
        // From API 33 (TIRAMISU) a receiver registered at runtime has to say whether it is
        // exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(cartReceiver, IntentFilter("BROADCAST_CART_UPDATED"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(cartReceiver, IntentFilter("BROADCAST_CART_UPDATED"))
        }

        menuTvLogout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                Helper.showLogoutAlert(this@MainActivity, sharedPreferences)
            }
        })

        btnWebsite.setOnClickListener {
            val customTabsIntent = CustomTabsIntent.Builder()
            customTabsIntent.setToolbarColor(ContextCompat.getColor(this, R.color.splashcolorBottom))
            customTabsIntent.setShowTitle(true)

            val customTab = customTabsIntent.build()
            // Returns the browser package to open the tab in; when it returns null, the click does
            // nothing.
            val packageName = customTabHelper.getPackageNameToUse(this, MINDORKS_PUBLICATION)
            if (packageName != null) {
                customTab.intent.setPackage(packageName)
                customTab.launchUrl(this, Uri.parse(MINDORKS_PUBLICATION))
            }
        }

        btnprecio.setOnClickListener {
            progressDialog.show()
            requestCompanies()
        }
    }

    override fun onDestroy() {
        // Must go to the same context the receiver was registered on, because each onCreate
        // registers a fresh instance.
        applicationContext.unregisterReceiver(cartReceiver)
        super.onDestroy()
    }

    /**
     * Builds a new Retrofit instance on each call. The scalars converter delivers the body as a
     * plain String, and the user id saved under SP_ID is sent with the request.
     */
    private fun requestAllQoutes(){
        val retrofit = Retrofit.Builder()
            .baseUrl(Constants.baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        val allQoutesInterface = retrofit.create(AllQoutesInterface::class.java)
        val call = allQoutesInterface.getlistQuotes(sharedPreferences.getString("SP_ID", ""))

        // enqueue runs the call off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so the callbacks can start activities and show dialogs.
        call!!.enqueue(object : Callback<String> {

            override fun onFailure(call: Call<String>, t: Throwable) {
                showAlert("Ups! algo salió mal. Intente nuevamente.")
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Only a 2xx response with a non-null body opens AllQuotationsActivity; a 2xx
                // response with no body and a non-2xx response both fall through to showAlert.
                if (response.isSuccessful){
                    if (response.body() !=null){
                        Log.i("onSuccess", response.body().toString())

                        val quotesJson = response.body().toString()

                        val intent = Intent(this@MainActivity, AllQuotationsActivity::class.java)
                        intent.putExtra("quotes", quotesJson)
                        startActivity(intent)

                        progressDialog.dismiss()
                    }else{
                        showAlert("Ups! algo salió mal. Intente nuevamente.")
                    }
                }else{
                    showAlert("Ups! algo salió mal. Intente nuevamente.")
                }
            }
        })
    }

    /**
     * Follows the same flow as requestAllQoutes, but sends no user id and passes the body to
     * PrecioActivity under the "companies" extra.
     */
    private fun requestCompanies(){
        val retrofit = Retrofit.Builder()
            .baseUrl(Constants.baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        val allCompaniesInterface = retrofit.create(CompaniesInterface::class.java)
        val call = allCompaniesInterface.getCompanies()

        call!!.enqueue(object : Callback<String> {

            override fun onFailure(call: Call<String>, t: Throwable) {
                showAlert("Ups! algo salió mal. Intente nuevamente.")
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful){
                    if (response.body() !=null){
                        Log.i("onSuccess", response.body().toString())

                        val companiesJson = response.body().toString()

                        val intent = Intent(this@MainActivity, PrecioActivity::class.java)
                        intent.putExtra("companies", companiesJson)
                        startActivity(intent)

                        progressDialog.dismiss()
                    }else{
                        showAlert("Ups! algo salió mal. Intente nuevamente.")
                    }
                }else{
                    showAlert("Ups! algo salió mal. Intente nuevamente.")
                }
            }
        })
    }

    /**
     * Closing the progress dialog here is what clears the spinner on every failure path. The
     * dialog variable is declared before create() so the Ok lambda can capture it and dismiss the
     * dialog it belongs to.
     */
    fun showAlert(message: String) {
        progressDialog.dismiss()
        var dialog: AlertDialog? = null
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage(message)
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
            dialog?.dismiss()
        })
        dialog = builder.create()
        dialog.show()
    }

    private fun cartUpdated(){
    }
}

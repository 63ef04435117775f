/*
 * Serves as a shared base screen with a toolbar, a collapsible profile menu and a cart shortcut,
 * onto which other activities add their own content. onCreate inflates activity_base, reads the
 * stored user's name, ID, location, avatar URL and email from SharedPreferences, and shows them in
 * the menu views. It then wires the menu, back, cart and logout clicks and registers a receiver
 * for cart-update broadcasts, which onDestroy removes. initAddLayout depends on onCreate having
 * run first, because the container it fills belongs to activity_base.
 */
package com.zenleza.apps.activites

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.zenleza.apps.Helper
import com.zenleza.apps.R
import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso

open class BaseActivity : AppCompatActivity() {
    var userNameString: String? = null
    var userIDString: String? = null
    var userLocationString: String? = null
    var userAvtarUrlString: String? = null
    var userEmailString: String? = null
    lateinit var sharedPreferences: SharedPreferences

    lateinit var userNameTextView: TextView
    lateinit var userEmailTextView : TextView
    lateinit var userLocationTextView: TextView
    lateinit var userLogoutTextView: TextView
    lateinit var progressDialog: ProgressDialog

    lateinit var userImageView: ImageView
    lateinit var menuImageBtn: ImageView
    lateinit var profileImageBtn: CircularImageView
    lateinit var menuBackBtn: ImageView
    lateinit var menuCartIcon: ImageView
    lateinit var customPopUpMenu: LinearLayout
    lateinit var menuLLBtn: LinearLayout
    lateinit var toolbar: Toolbar
    private lateinit var cartReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        sharedPreferences =
            getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
        // Each getString falls back to the empty default when its key was never stored, so these
        // fields hold stored text or that default after onCreate.
        userNameString = sharedPreferences.getString("SP_NAME", "")
        userIDString = sharedPreferences.getString("SP_ID", "")
        userLocationString = sharedPreferences.getString("SP_LOCATION", "")
        userAvtarUrlString = sharedPreferences.getString("SP_AVTAR", "")
        userEmailString = sharedPreferences.getString("SP_USEREMAIL_KEY", "")
        progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Cargando")
        progressDialog.setMessage("Un momento por favor")
        userNameTextView = findViewById(R.id.menuTvName)
        userEmailTextView = findViewById(R.id.menuTvEmail)
        userLocationTextView = findViewById(R.id.menuTvPortals)
        userLogoutTextView = findViewById(R.id.menuTvLogout)
        // Both this view and profileImageBtn below are looked up by menu_profileImg, so they
        // reference one and the same view.
        userImageView = findViewById(R.id.menu_profileImg)
        menuImageBtn = findViewById(R.id.menu_icon)
        profileImageBtn = findViewById(R.id.menu_profileImg)
        menuBackBtn = findViewById(R.id.menu_backBtn)
        menuCartIcon = findViewById(R.id.menu_bagIcon)
        customPopUpMenu = findViewById(R.id.customMenuLayout)
        menuLLBtn = findViewById(R.id.menuLLBtn)

        // fit() makes Picasso resize the image to the target's measured bounds, so the request
        // waits until the view has been laid out.
        Picasso.get().load(Uri.parse(userAvtarUrlString))
            .fit()
            .into(profileImageBtn)


        userNameTextView.text = userNameString
        userEmailTextView.text = userEmailString
        userLocationTextView.text = userLocationString

        // Toggles the custom pop-up menu
        menuLLBtn.setOnClickListener(View.OnClickListener {
            // Only GONE opens the menu; any other state, including INVISIBLE, collapses it to
            // GONE.
            if (customPopUpMenu.visibility == View.GONE) {
                customPopUpMenu.visibility = View.VISIBLE
            } else {
                customPopUpMenu.visibility = View.GONE
            }
        })
        menuBackBtn.setOnClickListener(View.OnClickListener {
            onBackPressed()
            Log.d("ToolBarClicked", "BackBtnClicked")
        })
        menuCartIcon.setOnClickListener(View.OnClickListener {
            val myIntent = Intent(
                this,
                PreQuotationActivity::class.java
            )
            // REORDER_TO_FRONT brings an existing PreQuotationActivity in this task to the front
            // rather than stacking a second instance on top of it.
            myIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(myIntent)
            Log.d("ToolBarClicked", "CartBtnClicked")
        })
        userLogoutTextView.setOnClickListener(View.OnClickListener {
            // The helper receives the same preferences instance the profile fields were read from.
            Helper.showLogoutAlert(this, sharedPreferences)
        })
        // The receiver is registered on the application context, for the app's own broadcasts
        // only, and unregistered in onDestroy, so it does not outlive this activity.
        cartReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                cartUpdated()
            }
        }
        // The flags overload of registerReceiver exists only from API 33, so older versions use
        // the two-argument call, which takes no export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(cartReceiver, IntentFilter("BROADCAST_CART_UPDATED"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(cartReceiver, IntentFilter("BROADCAST_CART_UPDATED"))
        }
    }

    override fun onDestroy() {
        // Unregistering goes through applicationContext because that is the context the receiver
        // was registered on; it runs before super.onDestroy.
        applicationContext.unregisterReceiver(cartReceiver)
        super.onDestroy()
    }

    /**
     * Inflating with a null parent means the layout's root is created without parent layout
     * params, and addView appends it after any children main_content_below already holds. Each
     * call adds another view.
     */
    protected fun initAddLayout(layout: Int) {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val activityView = inflater.inflate(layout, null)
        val mainContent =
            findViewById<FrameLayout>(R.id.main_content_below)
        mainContent.addView(activityView)
    }

    /**
     * Runs on every BROADCAST_CART_UPDATED the receiver gets; with its empty body a cart broadcast
     * changes nothing on this screen.
     */
    fun cartUpdated() {}

}

/*
 * Shows the competitor names from the JSON array in the "companies" extra as a plain one-line
 * list.
 */
package com.zenleza.apps.activites

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zenleza.apps.Competitor
import com.zenleza.apps.R
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_precio.*

/**
 * Lists the competitors that MainActivity passes as a JSON array in the "companies" extra.
 */
class PrecioActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_precio)
        findViewById<TextView>(R.id.menu_text).text = "Competencia"

        val companies = Gson().fromJson(intent.getStringExtra("companies"), Array<Competitor>::class.java)
        // Gson turns the extra into an array, and only each competitor's name reaches the adapter,
        // one row per element in array order.
        companiesListView.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, companies.map { it.name })
    }
}

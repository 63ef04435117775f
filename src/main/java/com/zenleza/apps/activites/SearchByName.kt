/*
 * Lists search results decoded from the intent's "jsonresponse" extra, which must be a JSON array
 * of SearchByNameSingleItem objects. onCreate parses it, copies it into an ArrayList and hands
 * that list to SeachByNameAdapter in a vertical RecyclerView.
 */
package com.zenleza.apps.activites

import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.zenleza.apps.R
import com.zenleza.apps.SearchByNameSingleItem
import com.zenleza.apps.adapters.SeachByNameAdapter
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_search_by_name.*

import java.util.ArrayList

class SearchByName : BaseActivity() {

    lateinit var jsonresponse:String
    lateinit var searchResult: List<SearchByNameSingleItem>
    lateinit var searchResultList: ArrayList<SearchByNameSingleItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_search_by_name)
        val title: TextView = findViewById(R.id.menu_text)
        title.text = "Cotizaci\u00f3n"

        jsonresponse = intent.getStringExtra("jsonresponse")!!

        //Process search result and create arrayList object
        val gson = Gson()
        // Parsing into a typed array avoids needing a TypeToken for a generic list; an empty JSON
        // array gives an empty list and so an empty RecyclerView.
        searchResult = gson.fromJson(jsonresponse,Array<SearchByNameSingleItem>::class.java).toList()
        searchResultList = ArrayList(searchResult)


        recyclerSearchByName.layoutManager = LinearLayoutManager(this)
        recyclerSearchByName.adapter = SeachByNameAdapter(this,searchResultList)

    }
}

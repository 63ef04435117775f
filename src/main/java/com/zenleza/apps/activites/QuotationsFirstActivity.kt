/*
 * Only passes the activity_quotations_first layout to initAddLayout after the base setup, adding
 * no behaviour of its own.
 */
package com.zenleza.apps.activites

import android.os.Bundle

import com.zenleza.apps.R

class QuotationsFirstActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_quotations_first)
    }
}

/*
 * Wraps a mutable map from string keys to SkuProduct entries.
 */
package com.zenleza.apps

data class ProductListForQoutes(
    var productsList: HashMap<String, SkuProduct>
)

/*
 * Plain holder pairing a numeric id with a display name.
 */
package com.zenleza.apps

data class Competitor(
    var id : Int,
    var name : String
)

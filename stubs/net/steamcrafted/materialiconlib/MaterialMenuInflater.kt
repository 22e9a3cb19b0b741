// Stand-in for net.steamcrafted:materialiconlib, which no registry here serves: Android's MenuInflater, icons tinted.
package net.steamcrafted.materialiconlib

import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuInflater

class MaterialMenuInflater private constructor(private val context: Context) {
    private var defaultColor = Color.BLACK

    fun setDefaultColor(color: Int) = apply { defaultColor = color }

    fun inflate(menuRes: Int, menu: Menu) {
        MenuInflater(context).inflate(menuRes, menu)
        // Only tints icons the menu XML already sets, whereas the library also builds icons from
        // materialIcon attributes.
        for (i in 0 until menu.size()) menu.getItem(i).icon?.mutate()?.setTint(defaultColor)
    }

    companion object {
        @JvmStatic
        fun with(context: Context?) = MaterialMenuInflater(context!!)
    }
}

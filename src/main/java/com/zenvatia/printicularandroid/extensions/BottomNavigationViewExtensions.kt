/*
 * Clears every checked item of a bottom navigation menu.
 */
package com.zenvatia.printicularandroid.extensions

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Leaves no item checked. A bottom navigation view always checks one item, so the menu is made
 * non-exclusive for the moment the items are unchecked.
 */
fun BottomNavigationView.uncheckAllItems() {
    // Group 0 holds the items declared without a group; checkable stays true and only exclusivity
    // is dropped.
    menu.setGroupCheckable(0, true, false)
    for (i in 0 until menu.size()) {
        menu.getItem(i).isChecked = false
    }
    menu.setGroupCheckable(0, true, true)
}

package com.zenvatia.printicularandroid.screen.choosecategory.view

import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity

/**
 * The category screen of the list variant: the same categories as the grid.
 */
class ChooseCategoryActivity : ChooseCategory2Activity()

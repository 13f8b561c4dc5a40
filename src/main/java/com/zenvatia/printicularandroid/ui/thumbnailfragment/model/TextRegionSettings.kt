package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import java.io.Serializable

/**
 * What a text region shows: its text and how it is drawn. The size is in template page units.
 */
data class TextRegionSettings(
    var selectedColor: IColor,
    var text: String?,
    var size: Int,
    var fontType: IFont?,
    var alignment: TextAlignment
) : Serializable

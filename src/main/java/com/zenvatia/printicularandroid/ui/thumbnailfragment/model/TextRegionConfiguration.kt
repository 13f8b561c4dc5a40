/*
 * Pairs a template text region with the settings the user is editing and with the colours, fonts
 * and smallest size the template allows.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateTextRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant

/**
 * A text region with the text, font, size, colour and alignment the user gave it, and the choices
 * offered. A size below minimumTextSize is not offered.
 */
class TextRegionConfiguration(
    variant: ProductTemplateVariant?,
    productTemplateRegion: ProductTemplateTextRegion,
    settings: TextRegionSettings,
    val availableColors: List<IColor>,
    val availableFonts: List<IFont>,
    val minimumTextSize: Int?
) : ProductTemplateRegionConfiguration(variant, productTemplateRegion) {
    /**
     * This starts as the passed settings object itself, not a copy, so changes to its fields also
     * reach the caller's instance.
     */
    var currentSettings: TextRegionSettings = settings
}

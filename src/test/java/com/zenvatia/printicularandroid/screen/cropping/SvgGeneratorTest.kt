/*
 * Compares the exact SVG text SvgGenerator writes for a plain crop and for a template cover,
 * including line endings, so any change in spacing or number format breaks these tests. Both tests
 * use one matrix: a scale by 0.5 followed by a translation of (10, 20).
 */
package com.zenvatia.printicularandroid.screen.cropping

import android.graphics.Matrix
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SvgGeneratorTest
{
    // postTranslate applies after the scale, so the SVG matrix(a, b, c, d, e, f) comes out as 0.5,
    // 0, 0, 0.5, 10, 20.
    private val matrix = Matrix().apply {
        setScale(0.5f, 0.5f)
        postTranslate(10f, 20f)
    }

    @Test
    fun cropSvgPlacesTheImageWithTheMatrixInSvgOrder()
    {
        // The view box passes through as x, y, width and height. The image keeps its 1200 by 800
        // size; only the transform places it.
        assertEquals(
            "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" viewBox=\"0 5 600 400\">\r\n" +
                "<g>\r\n" +
                "<image xlink:href=\"hello2.jpg\" x=\"0\" y=\"0\" width=\"1200\" height=\"800\" transform=\"matrix(0.5, 0.0, 0.0, 0.5, 10.0, 20.0)\"/>\r\n" +
                "</g>\r\n" +
                "</svg>",
            SvgGenerator().generateSvgForImage(SvgGenerator.ViewBox(0, 5, 600, 400), matrix, 1200, 800)
        )
    }

    @Test
    fun templateCoverPutsThePhotoInTheFirstImageRegionUnderTheTemplate()
    {
        val page = Moshi.Builder().build().adapter(ProductTemplatePage::class.java).fromJson(
            """{"width":2400,"height":1600,"template":{"url":"http://localhost/cover.png"},
               "imageRegions":[{"key":"main","x":100,"y":50,"width":800,"height":600}]}"""
        )!!
        // The expected numbers fit a matrix scaled by the factors 4.0: 0.5 becomes 2.0, and (10,
        // 20) becomes (40, 80), which plus the first region's offset (100, 50) gives (140, 130).
        // The photo is drawn at 300 by 200, and the template image follows over the full 2400 by
        // 1600 page, so it is drawn on top.
        assertEquals(
            "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n" +
                "width=\"100%\"\nheight=\"100%\"\nviewBox=\"0 0 2400 1600\">\n<g>" +
                "<image xlink:href=\"hello2.jpg\" x=\"0\" y=\"0\" width=\"300.0\" height=\"200.0\" " +
                "transform=\"matrix(2.0, 0.0, 0.0, 2.0, 140.0, 130.0)\"/>\r\n" +
                "<image\nx=\"0\"\ny=\"0\"\nwidth=\"2400\"\nheight=\"1600\"\nxlink:href=\"http://localhost/cover.png\"\n" +
                "preserveAspectRatio=\"none\"\nstyle=\"pointer-events: none;\"\n></image>\n</g>\n</svg>",
            SvgGenerator().addImageToTemplateCoverSvg(page, matrix, 300.0, 200.0, 4.0, 4.0)
        )
    }
}

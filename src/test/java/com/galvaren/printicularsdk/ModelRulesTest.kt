/*
 * Parses small JSON:API documents through the SDK's shared Moshi instance and checks the getters
 * that derive values on V2Product, ProductMetaData, ProductTemplatePage and Content. The read
 * helper wraps each resource in an ObjectDocument, so relationships resolve against the document's
 * included array. The product helper builds a Product with id 7 from an attributes fragment, plus
 * optional relationships and included resources, which categoryLink and category supply as a
 * matching link and an included category named Mugs.
 */
package com.galvaren.printicularsdk

import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.squareup.moshi.Types
import moe.banana.jsonapi2.ObjectDocument
import moe.banana.jsonapi2.Resource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The model rules, on resources read through the JSON:API adapters. */
class ModelRulesTest
{
    // The reified T supplies the runtime class for the ObjectDocument<T> type. The !! fails the
    // test if the JSON parses to null, and get() returns the document's primary resource.
    private inline fun <reified T : Resource> read(json: String): T =
        PrinticularSDK.MOSHI.adapter<ObjectDocument<T>>(Types.newParameterizedType(ObjectDocument::class.java, T::class.java))
            .fromJson(json)!!.get()

    // The attributes text is spliced raw between braces, so callers pass comma-separated key/value
    // pairs without the outer braces. An empty string gives an empty attributes object.
    private fun product(attributes: String, relationships: String = "{}", included: String = "[]"): V2Product =
        read("""{"data":{"type":"Product","id":"7","attributes":{$attributes},"relationships":$relationships},"included":$included}""")

    private fun categoryLink(id: String) = """{"category":{"data":{"type":"Category","id":"$id"}}}"""
    private fun category(id: String) = """[{"type":"Category","id":"$id","attributes":{"name":"Mugs"}}]"""

    @Test
    fun categoryIdAndNamePrecedence()
    {
        // The relationship wins for the id, the attribute for the name.
        val linked = product(""""categoryId":3,"categoryName":"Prints"""", categoryLink("12"), category("12"))
        // The attribute says 3, but the linked category's id 12 is returned.
        assertEquals(12, linked.categoryId)
        assertEquals("Prints", linked.categoryName)
        // With no name attribute, the name comes from the included category.
        assertEquals("Mugs", product("", categoryLink("12"), category("12")).categoryName)
        assertEquals(3, product(""""categoryId":3""").categoryId)
        // With neither the attribute nor a relationship, the id is 0 and the name is null.
        assertEquals(0, product("").categoryId)
        assertNull(product("").categoryName)
        // A non-numeric related id makes the getter throw instead of falling back to the
        // attribute, so the relationship id is parsed as an integer.
        assertThrows(NumberFormatException::class.java) { product("", categoryLink("mugs"), category("mugs")).categoryId }
    }

    @Test
    fun pixelSizeAddsTheWrapOnBothEdgesAndRatioIsShortOverLong()
    {
        // Worked numbers: a wrap of 50 is added on each edge, so 1200 becomes 1300 and 1800
        // becomes 1900 when the wrap is counted. The ratio uses the unwrapped size: 1200/1800 ≈
        // 0.667.
        val canvas = product(""""pixelWidth":1200,"pixelHeight":1800,"metaData":{"wrap":50}""")
        assertEquals(1300, canvas.getPixelWidth(true))
        assertEquals(1900, canvas.getPixelHeight(true))
        assertEquals(1800, canvas.getPixelHeight(false))
        assertEquals(0.667, canvas.productRatio, 0.001)
        // An empty or null metaData gives no wrap, so the size is unchanged.
        assertEquals(1200, product(""""pixelWidth":1200,"metaData":{}""").getPixelWidth(true))
        assertEquals(1200, product(""""pixelWidth":1200,"metaData":null""").getPixelWidth(true))
    }

    @Test
    fun metaDataFlags()
    {
        // A card is folded only when card.folded is true. A card without the flag, or a null
        // metaData, reads as not folded.
        assertTrue(product(""""metaData":{"card":{"folded":true}}""").isProductFolded)
        assertFalse(product(""""metaData":{"card":{}}""").isProductFolded)
        assertFalse(product(""""metaData":null""").isProductFolded)

        // Either the frameAndroidMultiRetailer flag or the frame flag is enough. A missing or null
        // metaData means no frame.
        assertTrue(product(""""metaData":{"frameAndroidMultiRetailer":true}""").hasFrame())
        assertTrue(product(""""metaData":{"frame":true}""").hasFrame())
        assertFalse(product("").hasFrame())
        assertFalse(product(""""metaData":null""").hasFrame())

        // Known filter names map to ProductMetaData.Filter constants in lower case. An unknown
        // name reads as null instead of failing the parse.
        assertEquals(ProductMetaData.Filter.SEPIA, product(""""metaData":{"defaultImageFilter":"sepia"}""").productMetaData.defaultImageFilter)
        assertNull(product(""""metaData":{"defaultImageFilter":"vivid"}""").productMetaData.defaultImageFilter)

        // requireEditing counts whether it sits under client or at the top level. An explicit
        // false under client, with no top-level flag, gives false.
        assertTrue(product(""""metaData":{"client":{"requireEditing":true}}""").productMetaData.requiresEditing())
        assertTrue(product(""""metaData":{"requireEditing":true,"client":{}}""").productMetaData.requiresEditing())
        assertFalse(product(""""metaData":{"client":{"requireEditing":false}}""").productMetaData.requiresEditing())
    }

    @Test
    fun templatePageRatioIsLongOverShort()
    {
        // The ratio here is the long side over the short side, whatever the orientation: 1200/800
        // and 800/1200 both give 1.5. productRatio above is short over long.
        val pages = PrinticularSDK.MOSHI.adapter(ProductTemplatePage::class.java)
        assertEquals(1.5, pages.fromJson("""{"width":1200,"height":800}""")!!.ratio, 0.0)
        assertEquals(1.5, pages.fromJson("""{"width":800,"height":1200}""")!!.ratio, 0.0)
    }

    @Test
    fun contentRelationshipsAreNullWhenAbsentAndResolvedThroughTheDocument()
    {
        // Without a relationships block, the relationship getters return null rather than empty
        // lists.
        val bare = read<Content>("""{"data":{"type":"content","id":"5","attributes":{"name":"Spring"}}}""")
        assertNull(bare.printServices)
        assertNull(bare.contentTerritories)

        val linked = read<Content>("""{"data":{"type":"content","id":"5","relationships":{
            "printServices":{"data":[{"type":"PrintService","id":"1"},{"type":"PrintService","id":"9"}]},
            "contentTerritories":{"data":[]}}},
            "included":[{"type":"PrintService","id":"1","attributes":{"name":"Lab"}}]}""")
        // Linked resources missing from the document are left out.
        assertEquals(listOf("Lab"), linked.printServices.map { it.name })
        // An empty relationship data array gives an empty list, not null.
        assertEquals(0, linked.contentTerritories.size)
    }
}

/*
 * Builds SDK model objects for the editor tests by wrapping JSON:API text in a one-resource
 * document and parsing it with Moshi, and builds a print service, a client, image regions and
 * photos by hand. A template is one page with its image region over the top-left quarter and its
 * text region across the full width below that: 1000x1400 gives a 500x700 image area and a
 * 1000x350 text strip at y 700. Recorder turns any view interface into a proxy that logs calls in
 * order, and waitFor polls while draining the Robolectric main looper so that work ending on the
 * main thread can finish.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import android.os.Looper
import com.galvaren.printicularsdk.model.jsonapi.V2Category
import com.galvaren.printicularsdk.model.jsonapi.V2ClientTemplateTextColor
import com.galvaren.printicularsdk.model.jsonapi.V2ClientTemplateTextFont
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.squareup.moshi.Moshi
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.DisplayType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionSettings
import com.squareup.moshi.Types
import com.zenvatia.printicularandroid.Fixtures
import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.Resource
import moe.banana.jsonapi2.ResourceAdapterFactory
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** Products, templates and text styles of the template editor, read from JSON:API text. */
object EditFixtures
{
    // Only these four resource types are registered with the JSON:API adapter, so read() and the
    // included arrays work in terms of them.
    private val moshi = Moshi.Builder().add(ResourceAdapterFactory.builder().add(V2Product::class.java,
        V2Category::class.java, ProductTemplate::class.java, V2ClientTemplateTextFont::class.java).build()).build()

    // Puts the given resource into a "data" array next to the "included" array, parses the whole
    // thing as an ArrayDocument of the given type and returns element 0. For product("1", 10, 10),
    // the Category included beside it is what the category relationship resolves to. A null parse
    // result throws at the !!.
    private fun <T : Resource> read(type: Class<T>, data: String, included: String = "[]"): T =
        moshi.adapter<ArrayDocument<T>>(Types.newParameterizedType(ArrayDocument::class.java, type))
            .fromJson("""{"data":[$data],"included":$included}""")!![0]

    /** A width x height px product of category 6 ("cards"), metaData as JSON. */
    fun product(id: String, width: Int, height: Int, metaData: String = "{}", category: String = "6", minImages: Int = 1): V2Product =
        read(V2Product::class.java, """{"type":"Product","id":"$id","attributes":{"pixelWidth":$width,"pixelHeight":$height,
            "minImages":$minImages,"shortDescription":"P$id","metaData":$metaData},
            "relationships":{"category":{"data":{"type":"Category","id":"$category"}}}}""",
            """[{"type":"Category","id":"$category","attributes":{"name":"cards","displayName":"Cards"}}]""")

    /** A template with one width x height page: an image region over a text region. */
    fun template(id: String, width: Int, height: Int, alignment: String = "center", color: String = "#C62828"): ProductTemplate =
        read(ProductTemplate::class.java, """{"type":"ProductTemplate","id":"$id","attributes":{"name":"T$id","variants":[
            {"key":"${width}x$height","pages":[{"width":$width,"height":$height,
            "imageRegions":[{"key":"main","x":0,"y":0,"width":${width / 2},"height":${height / 2}}],
            "textRegions":[{"key":"t","x":0,"y":${height / 2},"width":$width,"height":${height / 4},"color":"$color",
            "font":"dejavu sans","size":40,"alignment":"$alignment","placeHolderText":"Hello"}]}]}]}}""")

    // A single font, read the same way as the products, so it goes through the registered adapter.
    val fonts = listOf(read(V2ClientTemplateTextFont::class.java,
        """{"type":"ClientTemplateTextFont","id":"1","attributes":{"name":"DejaVu Sans","url":"http://localhost/f.ttf"}}"""))

    val colors = listOf(V2ClientTemplateTextColor().apply { id = "1"; hex = "#000000" })

    // Always reports id "21" and name "Demo", whatever products it is given.
    fun printService(products: List<IProduct>) = object : IPrintService {
        override fun getId() = "21"
        override fun getName() = "Demo"
        override fun getProducts() = products
    }

    // A client that has an upload bucket and no terms or privacy URLs.
    val client = object : IClient {
        override fun getUploadBucket() = "bucket"
        override fun getTermsAndConditionsUrl() = null
        override fun getPrivacyPolicyUrl() = null
    }

    /** An image region of width x height page units holding the photo, not yet edited. */
    fun imageRegion(width: Double, height: Double, photo: Photo?, variant: ProductTemplateVariant? = null) = ImageRegionConfiguration(
        variant, ProductTemplateImageRegion().apply { this.width = width; this.height = height; x = 0.0; y = 0.0 }, null,
        ImageRegionSettings(1f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, photo), 1f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 1f,
        width.toFloat(), height.toFloat(), photo?.width, photo?.height, photo, DisplayType.CENTER_CROP, null)

    // The pixel size is set on the photo once it is built, so the presenters see exactly the width
    // and height passed in.
    fun photo(name: String, width: Int, height: Int) =
        Fixtures.photo("file:///$name.jpg", name).apply { this.width = width; this.height = height }

    /** Waits (up to 10 s, else fails) for work on other threads, running the main looper meanwhile. */
    fun waitFor(condition: () -> Boolean)
    {
        // Ten seconds is measured from the first call; the condition is checked before each round.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Runs every main-looper task that is due, then sleeps briefly so that background
            // threads can make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The condition is checked once more, so a condition that turns true right at the deadline
        // still passes; otherwise an IllegalStateException "timed out" is thrown.
        check(condition()) { "timed out" }
    }
}

/** An implementation of [type] that records each call (name and arguments) and does nothing. */
class Recorder<T>(type: Class<T>)
{
    /**
     * Method name and arguments in call order; a call without arguments records an empty list.
     * Tests may clear it to start a fresh log.
     */
    val calls = mutableListOf<Pair<String, List<Any?>>>()

    /**
     * equals, hashCode and toString are answered by identity and are not recorded. Every other
     * call returns null, so the proxied interface should declare only methods that return nothing
     * or an object, because a null for a primitive return type throws.
     */
    @Suppress("UNCHECKED_CAST")
    val proxy: T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        when (method.name) {
            "equals" -> self === args?.get(0)
            "hashCode" -> System.identityHashCode(self)
            "toString" -> "Recorder"
            else -> { calls += method.name to (args?.toList() ?: listOf()); null }
        }
    } as T

    /**
     * Names only, in call order, with repeats kept.
     */
    fun names() = calls.map { it.first }

    /** The arguments of the last call of that name. */
    fun last(name: String) = calls.last { it.first == name }.second
}

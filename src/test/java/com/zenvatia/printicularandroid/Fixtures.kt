/*
 * Builds SDK model objects for tests from JSON:API text with a Moshi instance that knows the
 * listed resource types, so relationships resolve as they do for server responses. read wraps one
 * resource in an ArrayDocument with an included array and returns its first element. product and
 * image assemble that text from optional arguments, and photo builds a Photo directly.
 */
package com.zenvatia.printicularandroid

import android.net.Uri
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.galvaren.printicularsdk.model.jsonapi.ProductTag
import com.galvaren.printicularsdk.model.jsonapi.V2Category
import com.galvaren.printicularsdk.model.jsonapi.V2Client
import com.galvaren.printicularsdk.model.jsonapi.V2ClientPrintService
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.zenvatia.photokit.SourceTypeEnum
import com.zenvatia.photokit.models.Photo
import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.Resource
import moe.banana.jsonapi2.ResourceAdapterFactory

/** Print API resources read from JSON:API text as the app reads them, and photos. */
object Fixtures
{
    // Only these resource classes are registered with the JSON:API adapter factory.
    val moshi: Moshi = Moshi.Builder().add(ResourceAdapterFactory.builder().add(
        V2Product::class.java, V2Category::class.java, ProductTag::class.java, Image::class.java,
        V2Client::class.java, V2ClientPrintService::class.java).build()).build()

    fun <T : Resource> read(type: Class<T>, data: String, included: String = "[]"): T =
        moshi.adapter<ArrayDocument<T>>(Types.newParameterizedType(ArrayDocument::class.java, type))
            .fromJson("""{"data":[$data],"included":$included}""")!![0]

    /** A product in category [category] (with that category's [sortOrder]) carrying the [tag]. */
    fun product(id: String, category: String? = null, sortOrder: Int? = null, code: String? = null,
                tag: String? = null, minImages: Int? = null): V2Product
    {
        // Only the given relationships are written. With neither argument, relationships is an
        // empty object.
        val relationships = listOfNotNull(
            category?.let { """"category":{"data":{"type":"Category","id":"$it"}}""" },
            tag?.let { """"productTags":{"data":[{"type":"ProductTag","id":"$it"}]}""" })
        // A null sortOrder is written as JSON null through the string template, and so is a null
        // minImages below.
        val included = listOfNotNull(
            category?.let { """{"type":"Category","id":"$it","attributes":{"sortOrder":$sortOrder}}""" },
            tag?.let { """{"type":"ProductTag","id":"$it","attributes":{"name":"$it"}}""" })
        return read(V2Product::class.java,
            """{"type":"Product","id":"$id","attributes":{"productCode":${code?.let { "\"$it\"" }},"minImages":$minImages},
               "relationships":{${relationships.joinToString(",")}}}""",
            included.joinToString(",", "[", "]"))
    }

    // The id falls back to externalUrl when checksum is null. Either attribute, when null, is
    // written as JSON null.
    fun image(checksum: String?, externalUrl: String? = null): Image =
        read(Image::class.java, """{"type":"Image","id":"${checksum ?: externalUrl}",
            "attributes":{"checksum":${checksum?.let { "\"$it\"" }},"externalUrl":${externalUrl?.let { "\"$it\"" }}}}""")

    // The uri string serves as the id and as both URIs, and the checksum is set afterwards.
    fun photo(uri: String, checksum: String? = null): Photo =
        Photo(uri, Uri.parse(uri), Uri.parse(uri), SourceTypeEnum.GOOGLE).apply { this.checksum = checksum }
}

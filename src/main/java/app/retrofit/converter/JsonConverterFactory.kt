/*
 * Wraps any kotlinx.serialization StringFormat, with the content type it should declare, in a
 * RequestConverterFactory so Retrofit can use it for conversions.
 */
package app.retrofit.converter

import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import retrofit2.Converter

fun StringFormat.asConverterFactory(contentType: MediaType): Converter.Factory {
    return RequestConverterFactory(
        contentType = contentType,
        serializer = ContentSerializer.JsonSerializer(this)
    )
}

/*
 * Converts HTTP bodies to and from values through a kotlinx serialization StringFormat. Decoding
 * reads the response as text and parses it, encoding writes the value as text and wraps it with
 * the given media type, and serializer resolves a reflected Java type to a serializer from the
 * format's module.
 */
package app.retrofit.converter

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.lang.reflect.Type

/**
 * Turns bodies into values and values into bodies with a kotlinx serialization format.
 */
sealed class ContentSerializer {
    abstract fun <T> decode(loader: DeserializationStrategy<T>, body: ResponseBody): T

    abstract fun <T> encode(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody

    abstract fun serializer(type: Type): KSerializer<Any>

    class JsonSerializer(private val format: StringFormat) : ContentSerializer() {
        // OkHttp's string() buffers the whole body in memory and consumes it, so a body can be
        // decoded only once.
        override fun <T> decode(loader: DeserializationStrategy<T>, body: ResponseBody): T =
            format.decodeFromString(loader, body.string())

        override fun <T> encode(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody =
            format.encodeToString(saver, value).toRequestBody(contentType)

        override fun serializer(type: Type): KSerializer<Any> = format.serializersModule.serializer(type)
    }
}

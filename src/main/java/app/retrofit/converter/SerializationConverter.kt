/*
 * Decodes a Retrofit ResponseBody into T by passing it, with its deserialization strategy, to the
 * ContentSerializer. convert only delegates to deserialize, which callers can also use directly.
 */
package app.retrofit.converter

import kotlinx.serialization.DeserializationStrategy
import okhttp3.ResponseBody
import retrofit2.Converter

class SerializationConverter<T>(
    private val loader: DeserializationStrategy<T>,
    private val serializer: ContentSerializer
) : Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T = deserialize(value)

    fun deserialize(value: ResponseBody): T = serializer.decode(loader, value)
}

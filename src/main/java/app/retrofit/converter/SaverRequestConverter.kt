/*
 * Turns an outgoing Retrofit value of type T into a RequestBody. It hands the content type, the
 * serialization strategy and the value to the shared ContentSerializer, which does the actual
 * encoding.
 */
package app.retrofit.converter

import kotlinx.serialization.SerializationStrategy
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Converter

class SaverRequestConverter<T>(
    private val contentType: MediaType,
    private val saver: SerializationStrategy<T>,
    private val serializer: ContentSerializer
) : Converter<T, RequestBody> {

    override fun convert(value: T): RequestBody {
        return serializer.encode(contentType, saver, value)
    }
}

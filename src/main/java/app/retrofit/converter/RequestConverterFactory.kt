/*
 * Plugs a ContentSerializer into Retrofit. For every request or response body type it looks up a
 * serializer for the reflected type and hands it to a converter; annotations are ignored and no
 * type is declined.
 */
package app.retrofit.converter

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Retrofit converter factory for bodies of any serializable type.
 */
class RequestConverterFactory(
    private val contentType: MediaType,
    private val serializer: ContentSerializer
) : Converter.Factory() {

    /**
     * A type without a serializer makes the kotlinx lookup throw here.
     */
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> = SerializationConverter(serializer.serializer(type), serializer)

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> = SaverRequestConverter(contentType, serializer.serializer(type), serializer)
}

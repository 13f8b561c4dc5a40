/*
 * Stand-in for moe.banana:jsonapi2, which no registry serves: a Retrofit converter for JSON:API
 * bodies. A response declared as a document reads as that document; one declared as a resource, a
 * resource array or a List of resources reads as the primary data of its document (which the
 * resources keep for their relationships). A document request body is written as JSON:API.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Converter;
import retrofit2.Retrofit;

public final class JsonApiConverterFactory extends Converter.Factory {
    private static final MediaType MEDIA_TYPE = MediaType.get("application/vnd.api+json");
    private final Moshi moshi;

    private JsonApiConverterFactory(Moshi moshi) {
        this.moshi = moshi;
    }

    public static JsonApiConverterFactory create(Moshi moshi) {
        return new JsonApiConverterFactory(moshi);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        Class<?> raw = Types.getRawType(type);
        if (Document.class.isAssignableFrom(raw)) {
            JsonAdapter<?> adapter = moshi.adapter(type);
            return body -> read(adapter, body);
        }
        if (Resource.class.isAssignableFrom(raw)) {
            JsonAdapter<ObjectDocument<?>> adapter = moshi.adapter(Types.newParameterizedType(ObjectDocument.class, raw));
            return body -> read(adapter, body).get();
        }
        Type element = elementType(type);
        if (element != null && Resource.class.isAssignableFrom(Types.getRawType(element))) {
            JsonAdapter<ArrayDocument<?>> adapter = moshi.adapter(Types.newParameterizedType(ArrayDocument.class, element));
            if (!raw.isArray()) return body -> read(adapter, body);
            return body -> {
                ArrayDocument<?> document = read(adapter, body);
                return document.toArray((Object[]) Array.newInstance(Types.getRawType(element), document.size()));
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        Class<?> raw = Types.getRawType(type);
        if (!Document.class.isAssignableFrom(raw)) return null;
        JsonAdapter<Document> adapter = moshi.adapter(Document.class);
        return (Document document) -> {
            Buffer buffer = new Buffer();
            adapter.toJson(buffer, document);
            return RequestBody.create(buffer.readByteString(), MEDIA_TYPE);
        };
    }

    /** The element type of an array or of a List (or wider) type, else null. */
    private static Type elementType(Type type) {
        if (type instanceof GenericArrayType) return ((GenericArrayType) type).getGenericComponentType();
        if (type instanceof Class && ((Class<?>) type).isArray()) return ((Class<?>) type).getComponentType();
        if (type instanceof ParameterizedType && Types.getRawType(type).isAssignableFrom(ArrayDocument.class)) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return null;
    }

    private static <T> T read(JsonAdapter<T> adapter, ResponseBody body) throws java.io.IOException {
        try {
            return adapter.fromJson(body.source());
        } finally {
            body.close();
        }
    }
}

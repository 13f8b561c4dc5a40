/*
 * Stand-in for moe.banana:jsonapi2, which no registry serves: a Moshi adapter factory that reads and
 * writes JSON:API documents (data, included, links, meta), resources (type, id, attributes,
 * relationships) and relationships (HasOne, HasMany) for the resource classes it is built with.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ResourceAdapterFactory implements JsonAdapter.Factory {
    private final Map<String, Class<? extends Resource>> types;

    private ResourceAdapterFactory(Map<String, Class<? extends Resource>> types) {
        this.types = types;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Class<? extends Resource>> types = new HashMap<>();

        /** Registers resource classes under the type names of their @JsonApi annotations. */
        @SafeVarargs
        public final Builder add(Class<? extends Resource>... classes) {
            for (Class<? extends Resource> cls : classes) {
                JsonApi jsonApi = cls.getAnnotation(JsonApi.class);
                if (jsonApi == null) throw new IllegalArgumentException(cls + " has no @JsonApi");
                types.put(jsonApi.type(), cls);
            }
            return this;
        }

        public ResourceAdapterFactory build() {
            return new ResourceAdapterFactory(new HashMap<>(types));
        }
    }

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        if (!annotations.isEmpty()) return null;
        Class<?> raw = Types.getRawType(type);
        if (Document.class.isAssignableFrom(raw)) {
            Class<?> element = type instanceof ParameterizedType
                    ? Types.getRawType(((ParameterizedType) type).getActualTypeArguments()[0]) : Resource.class;
            return new DocumentAdapter(raw, Resource.class.isAssignableFrom(element) ? element : Resource.class, moshi);
        }
        if (raw == HasOne.class) return new HasOneAdapter();
        if (raw == HasMany.class) return new HasManyAdapter();
        if (Resource.class.isAssignableFrom(raw)) {
            return isConcrete(raw) ? new ResourceAdapter<>(raw, moshi) : new PolymorphicAdapter(moshi);
        }
        return null;
    }

    private static boolean isConcrete(Class<?> cls) {
        return !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers());
    }

    /** Ids are strings in JSON:API; a numeric id is read as its integer or decimal text. */
    private static String readId(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case NULL:
                return reader.nextNull();
            case NUMBER:
                double number = reader.nextDouble();
                return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
            default:
                return reader.nextString();
        }
    }

    /** Any resource, its class chosen by its "type"; resources of unregistered types read as null. */
    private final class PolymorphicAdapter extends JsonAdapter<Resource> {
        private final Moshi moshi;

        PolymorphicAdapter(Moshi moshi) {
            this.moshi = moshi;
        }

        @Override
        public Resource fromJson(JsonReader reader) throws IOException {
            Object value = reader.readJsonValue();
            if (!(value instanceof Map)) return null;
            Class<? extends Resource> cls = types.get(String.valueOf(((Map<?, ?>) value).get("type")));
            return cls == null ? null : moshi.adapter(cls).fromJsonValue(value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void toJson(JsonWriter writer, Resource value) throws IOException {
            if (value == null) {
                writer.nullValue();
            } else {
                ((JsonAdapter<Resource>) moshi.adapter(value.getClass())).toJson(writer, value);
            }
        }
    }

    /** One resource object of a known class: its fields are attributes, HasOne/HasMany fields relationships. */
    private static final class ResourceAdapter<T> extends JsonAdapter<T> {
        private static final class Binding {
            final Field field;
            final JsonAdapter<Object> adapter;

            Binding(Field field, JsonAdapter<Object> adapter) {
                this.field = field;
                this.adapter = adapter;
            }
        }

        private final Constructor<T> constructor;
        private final Map<String, Binding> attributes = new LinkedHashMap<>();
        private final Map<String, Binding> relationships = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        ResourceAdapter(Class<?> cls, Moshi moshi) {
            try {
                constructor = (Constructor<T>) cls.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(cls + " needs a no-argument constructor", e);
            }
            for (Class<?> c = cls; c != null && c != Resource.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    Json json = field.getAnnotation(Json.class);
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || (json != null && json.ignore())) continue;
                    field.setAccessible(true);
                    String name = json != null ? json.name() : field.getName();
                    Class<?> fieldType = field.getType();
                    Binding binding = new Binding(field, moshi.adapter(field.getGenericType()).nullSafe());
                    if (fieldType == HasOne.class || fieldType == HasMany.class) {
                        relationships.putIfAbsent(name, binding);
                    } else {
                        attributes.putIfAbsent(name, binding);
                    }
                }
            }
        }

        @Override
        public T fromJson(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull();
            T value;
            try {
                value = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new JsonDataException("Cannot create " + constructor.getDeclaringClass(), e);
            }
            Resource resource = (Resource) value;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "type":
                        resource.setType(reader.nextString());
                        break;
                    case "id":
                        resource.setId(readId(reader));
                        break;
                    case "attributes":
                        readMembers(reader, value, attributes);
                        break;
                    case "relationships":
                        readMembers(reader, value, relationships);
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            return value;
        }

        private static void readMembers(JsonReader reader, Object target, Map<String, Binding> bindings) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull();
                return;
            }
            reader.beginObject();
            while (reader.hasNext()) {
                Binding binding = bindings.get(reader.nextName());
                if (binding == null) {
                    reader.skipValue();
                    continue;
                }
                Object member = binding.adapter.fromJson(reader);
                if (member == null && binding.field.getType().isPrimitive()) continue;
                try {
                    binding.field.set(target, member);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
            reader.endObject();
        }

        @Override
        public void toJson(JsonWriter writer, T value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            Resource resource = (Resource) value;
            writer.beginObject();
            writer.name("type").value(resource.getType());
            if (resource.getId() != null) writer.name("id").value(resource.getId());
            writeMembers(writer, "attributes", value, attributes);
            writeMembers(writer, "relationships", value, relationships);
            writer.endObject();
        }

        private static void writeMembers(JsonWriter writer, String name, Object source, Map<String, Binding> bindings) throws IOException {
            boolean started = false;
            for (Map.Entry<String, Binding> entry : bindings.entrySet()) {
                Object member;
                try {
                    member = entry.getValue().field.get(source);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                if (member == null) continue;
                if (!started) {
                    writer.name(name).beginObject();
                    started = true;
                }
                writer.name(entry.getKey());
                entry.getValue().adapter.toJson(writer, member);
            }
            if (started) writer.endObject();
        }
    }

    /** A whole document; primary data of the declared element class when it is concrete, included by type. */
    private final class DocumentAdapter extends JsonAdapter<Document> {
        private final Class<?> documentClass;
        private final JsonAdapter<Resource> dataAdapter;
        private final JsonAdapter<Resource> anyAdapter;
        private final JsonAdapter<Object> valueAdapter;

        @SuppressWarnings("unchecked")
        DocumentAdapter(Class<?> documentClass, Class<?> elementClass, Moshi moshi) {
            this.documentClass = documentClass;
            this.anyAdapter = new PolymorphicAdapter(moshi);
            this.dataAdapter = isConcrete(elementClass) ? (JsonAdapter<Resource>) moshi.adapter(elementClass) : anyAdapter;
            this.valueAdapter = moshi.adapter(Object.class);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Document fromJson(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull();
            Document document = null;
            List<Resource> included = new ArrayList<>();
            Map<String, Object> links = null;
            Map<String, Object> meta = null;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "data":
                        if (reader.peek() == JsonReader.Token.NULL) {
                            document = reader.nextNull();
                        } else if (reader.peek() == JsonReader.Token.BEGIN_ARRAY) {
                            ArrayDocument array = new ArrayDocument();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                Resource resource = dataAdapter.fromJson(reader);
                                if (resource != null) array.add(resource);
                            }
                            reader.endArray();
                            document = array;
                        } else {
                            document = new ObjectDocument(dataAdapter.fromJson(reader));
                        }
                        break;
                    case "included":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Resource resource = anyAdapter.fromJson(reader);
                            if (resource != null) included.add(resource);
                        }
                        reader.endArray();
                        break;
                    case "links":
                        links = (Map<String, Object>) reader.readJsonValue();
                        break;
                    case "meta":
                        meta = (Map<String, Object>) reader.readJsonValue();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            if (document == null) {
                document = ArrayDocument.class.isAssignableFrom(documentClass) ? new ArrayDocument() : new ObjectDocument();
            }
            if (!documentClass.isInstance(document)) {
                throw new JsonDataException("Expected " + documentClass.getSimpleName() + " at " + reader.getPath());
            }
            for (Resource resource : included) document.addInclude(resource);
            document.setLinks(links);
            document.setMeta(meta);
            return document;
        }

        @Override
        public void toJson(JsonWriter writer, Document document) throws IOException {
            if (document == null) {
                writer.nullValue();
                return;
            }
            writer.beginObject();
            writer.name("data");
            if (document instanceof ObjectDocument) {
                anyAdapter.toJson(writer, ((ObjectDocument<?>) document).get());
            } else {
                writer.beginArray();
                for (Resource resource : document.data()) anyAdapter.toJson(writer, resource);
                writer.endArray();
            }
            if (!document.getIncluded().isEmpty()) {
                writer.name("included").beginArray();
                for (Resource resource : document.getIncluded()) anyAdapter.toJson(writer, resource);
                writer.endArray();
            }
            if (document.getLinks() != null) {
                writer.name("links");
                valueAdapter.toJson(writer, document.getLinks());
            }
            if (document.getMeta() != null) {
                writer.name("meta");
                valueAdapter.toJson(writer, document.getMeta());
            }
            writer.endObject();
        }
    }

    private static final class HasOneAdapter extends JsonAdapter<HasOne<?>> {
        @Override
        @SuppressWarnings("rawtypes")
        public HasOne<?> fromJson(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull();
            String type = null;
            String id = null;
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("data") && reader.peek() != JsonReader.Token.NULL) {
                    String[] identifier = readIdentifier(reader);
                    type = identifier[0];
                    id = identifier[1];
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new HasOne(type, id);
        }

        @Override
        public void toJson(JsonWriter writer, HasOne<?> value) throws IOException {
            writer.beginObject().name("data");
            if (value.getId() == null) {
                writer.nullValue();
            } else {
                writeIdentifier(writer, value.getType(), value.getId());
            }
            writer.endObject();
        }
    }

    private static final class HasManyAdapter extends JsonAdapter<HasMany<?>> {
        @Override
        @SuppressWarnings("rawtypes")
        public HasMany<?> fromJson(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull();
            HasMany hasMany = new HasMany();
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("data") && reader.peek() == JsonReader.Token.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String[] identifier = readIdentifier(reader);
                        hasMany.add(identifier[0], identifier[1]);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return hasMany;
        }

        @Override
        public void toJson(JsonWriter writer, HasMany<?> value) throws IOException {
            writer.beginObject().name("data").beginArray();
            for (int i = 0; i < value.size(); i++) writeIdentifier(writer, value.typeAt(i), value.idAt(i));
            writer.endArray().endObject();
        }
    }

    private static String[] readIdentifier(JsonReader reader) throws IOException {
        String[] identifier = new String[2];
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "type":
                    identifier[0] = reader.nextString();
                    break;
                case "id":
                    identifier[1] = readId(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return identifier;
    }

    private static void writeIdentifier(JsonWriter writer, String type, String id) throws IOException {
        writer.beginObject().name("type").value(type).name("id").value(id).endObject();
    }
}

/*
 * Stand-in for moe.banana:jsonapi2, which no registry serves: a document whose primary data is one
 * resource (or null).
 */
package moe.banana.jsonapi2;

import java.util.Collections;
import java.util.List;

public class ObjectDocument<T extends Resource> extends Document {
    private T data;

    public ObjectDocument() {
    }

    public ObjectDocument(T data) {
        set(data);
    }

    public T get() {
        return data;
    }

    public void set(T data) {
        if (data != null) data.setDocument(this);
        this.data = data;
    }

    public boolean hasData() {
        return data != null;
    }

    @Override
    List<? extends Resource> data() {
        return data == null ? Collections.<Resource>emptyList() : Collections.singletonList(data);
    }
}

/*
 * Holds an immutable ref and path pair that points at an external product, built directly or from
 * a TmsPathReference, and turned into a two-entry map for a request. Equality and hashing look
 * only at the pair.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.TmsPathReference;
import de.rendavia.mticket.model.JsonCreator;

import java.util.HashMap;

/**
 * Reference to an external product: {"ref", "path"}.
 */
public class Relation extends ProductKey {

    public static final Parcelable.Creator<Relation> CREATOR = new JsonCreator<>(Relation.class);

    private final String ref;
    private final String path;

    public Relation(String ref, String path) {
        // The superclass value is always 0L here, and equals and hashCode ignore it.
        super(0L);
        this.ref = ref;
        this.path = path;
    }

    public Relation(TmsPathReference reference) {
        this(reference.getTMSReference(), reference.getTMSPath());
    }

    public String getRef() {
        return ref;
    }

    public String getPath() {
        return path;
    }

    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>(2);
        map.put("ref", ref);
        map.put("path", path);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Relation)) {
            return false;
        }
        Relation other = (Relation) o;
        // TextUtils.equals treats two nulls as equal, which matches the 0 that hashCode uses for a
        // null field.
        return TextUtils.equals(ref, other.ref) && TextUtils.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Example: ref null and path "a" give 31 * 0 + 97 = 97.
        return 31 * (ref == null ? 0 : ref.hashCode()) + (path == null ? 0 : path.hashCode());
    }
}

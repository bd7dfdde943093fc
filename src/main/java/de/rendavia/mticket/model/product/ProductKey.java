/*
 * Value key whose equality and hash come from the id alone.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.JsonParcelable;

/**
 * Key of a product in the product cache and in a cart line: {"id"} of a catalogue product.
 * {@link Relation} keys an external product by reference and path instead.
 */
public class ProductKey extends JsonParcelable {

    private long id;

    public ProductKey(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class check, so a subclass instance never equals a ProductKey with the same id.
        return o != null && o.getClass() == getClass() && ((ProductKey) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together as Long.hashCode does; for example, id 1 gives
        // 1.
        return (int) (id ^ (id >>> 32));
    }
}

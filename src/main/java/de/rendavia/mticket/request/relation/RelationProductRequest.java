/*
 * Posts a reference query to the external product URL and reads the product it stands for; no
 * login needed.
 */
package de.rendavia.mticket.request.relation;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.RelationProduct;
import de.rendavia.mticket.model.product.RelationQuery;
import de.rendavia.mticket.request.Request;

/**
 * Loads the product that an external reference (ref, path) stands for.
 */
public class RelationProductRequest extends Request<RelationProduct> {

    public RelationProductRequest(Context context, RelationQuery query) {
        // needsLogin is false, so the lookup works with auth type NONE.
        super(context, BackendManager.getActiveBackend().getExternalProductUrl(), query, RelationProduct.class, false);
    }
}

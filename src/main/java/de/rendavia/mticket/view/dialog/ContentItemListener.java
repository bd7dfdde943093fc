/*
 * Callback that receives a ContentItem when it is clicked.
 */
package de.rendavia.mticket.view.dialog;

import de.rendavia.mticket.model.content.ContentItem;

public interface ContentItemListener {
    void onItemClicked(ContentItem item);
}

/*
 * Option item base that stores a URL in a protected field, so subclasses read it directly. It
 * stays null until setUrl is called.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

/**
 * Option item bound to a URL.
 */
public abstract class BaseOptionItemUrl extends BaseOptionItem {

    protected String url;

    public BaseOptionItemUrl(Context context) {
        super(context);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * Concrete widget provider whose class name is stored as the widget type. updateProducts forwards
 * to the package-private update job, so code outside the package can request a refresh.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;

/**
 * The home-screen widget of the user's favourites and the shop's products.
 */
public class ProductsAppWidgetProvider extends BaseAppWidgetProvider {

    /**
     * Refills the widgets, e.g. after a backend change.
     *
     * @param favoritesOnly whether the products are left out
     */
    public static void updateProducts(Context context, boolean favoritesOnly) {
        AppWidgetUpdateService.start(context, favoritesOnly);
    }
}

/*
 * Formats an amount as money for display.
 */
package de.rendavia.mticket.common;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public final class PriceFormatter {

    private PriceFormatter() {
    }

    /**
     * The price in the default locale's currency format, with the currency of the ISO code.
     */
    public static String format(BigDecimal price, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // The currency replaces the locale's own, while symbol placement and separators stay the
        // locale's; an unknown code makes Currency.getInstance throw IllegalArgumentException.
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(price);
    }
}

package de.rendavia.mticket;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Interface which all objects which represent a ticket and provide monetary
 * and location information need to implement.
 */
public abstract interface TmsTicket {
    /**
     * Returns the price of this ticket.
     */
    BigDecimal getTMSPrice();

    /**
     * Returns the currency code for the price of this ticket.
     */
    String getTMSCurrency();

    /**
     * Return the quantity of this ticket.
     */
    int getTMSQuantity();

    /**
     * Return the start date of this tickets validity period.
     */
    Date getTMSValidityBegin();

    /**
     * Return the location where this ticket is valid from.
     */
    TmsLocation getTMSStartLocation();

    /**
     * Return the location where this ticket is valid to.
     */
    TmsLocation getTMSDestinationLocation();

    /**
     * Return a list of locations between start and destination location.
     */
    List<TmsLocation> getTMSViaLocations();

    /**
     * Return a list of tariff zone which are defined as part of this ticket.
     */
    List<String> getTMSTariffZoneIdentifiers();
}

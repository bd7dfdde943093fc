package de.rendavia.mticket;

/**
 * Interface which all objects which represent a product ticket in the TMS need to implement.
 */
public abstract interface TmsProductTicket extends TmsTicket {
    /**
     * Return the product identifier of the product which is represented by this ticket.
     */
    String getTMSProductIdentifier();

    /**
     * Return the product owners identifier of the product which is represented by this ticket.
     */
    String getTMSProductOwnerIdentifier();

    /**
     * Return the comfort level identifier of this ticket.
     */
    String getTMSComfortLevelIdentifier();

    /**
     * Return the customer type identifier of this ticket.
     */
    String getTMSCustomerTypeIdentifier();

    /**
     * Return the tariff level identifier of this ticket.
     */
    String getTMSTariffLevelIdentifier();
}

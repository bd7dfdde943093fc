/*
 * Base of payment-provider data keeping the type string that subclasses share.
 */
package de.rendavia.mticket.model.payment;

/**
 * Data of an app payment provider: {"type", …}; MobilePayDeserializer picks the subclass.
 */
public class MobilePayInfo {

    protected String type;
}

package de.rendavia.mticket.model.payment;

/**
 * Provider data of type "MobilePay".
 */
public class MobilePayData extends MobilePayInfo {
}

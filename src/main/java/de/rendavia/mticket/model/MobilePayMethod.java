package de.rendavia.mticket.model;

/**
 * Payment method "mobile_pay".
 */
public class MobilePayMethod extends PaymentMethod {
}

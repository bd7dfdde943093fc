/*
 * Two static track methods with empty bodies; the private constructor keeps the class from being
 * instantiated.
 */
package de.rendavia.mticket.analytics;

/**
 * Payment tracking facade; like {@link Analytics} it has no SDK behind it and records nothing.
 */
public final class PaymentTracker {

    private PaymentTracker() {
    }

    public static void track() {
    }

    public static void trackEvent() {
    }
}

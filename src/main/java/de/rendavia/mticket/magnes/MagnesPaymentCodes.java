/*
 * Fixed answers for the magnes payment SDK: getAvailability always returns 3, and resume, pause
 * and destroy do nothing. Callers may therefore invoke them in any order or repeatedly.
 */
package de.rendavia.mticket.magnes;

/**
 * The "magnes" payment risk SDK is not part of this build: it is reported as not integrated and
 * its lifecycle calls do nothing.
 */
public final class MagnesPaymentCodes {

    private MagnesPaymentCodes() {
    }

    /**
     * 3: not integrated.
     */
    public static int getAvailability() {
        return 3;
    }

    public static void resume() {
    }

    public static void pause() {
    }

    public static void destroy() {
    }
}

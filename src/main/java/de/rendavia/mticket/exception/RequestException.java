/*
 * A checked exception that carries only a message; throwing it stops a request before it is sent.
 */
package de.rendavia.mticket.exception;

/**
 * Thrown by a request that cannot be made, such as one that needs a customer while nobody is
 * logged in; RequestTask reports it as cancelled instead of as an error.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}

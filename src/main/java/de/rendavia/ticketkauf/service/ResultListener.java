/*
 * Callback for RequestTask: onResult receives a finished result, and onFailure signals a
 * RequestException.
 */
package de.rendavia.ticketkauf.service;

public interface ResultListener<T> {
    void onResult(ServiceResult<T> result);

    void onFailure();
}

/*
 * Immutable pair of a request's data and its Response; the response is required, while data may be
 * null, as it is after an error.
 */
package de.rendavia.ticketkauf.service;

import de.rendavia.mticket.request.Response;

public final class ServiceResult<T> {

    private final Response response;
    private final T data;

    public ServiceResult(T data, Response response) {
	if (response == null) {
	    throw new NullPointerException("response == null");
	}
	this.response = response;
	this.data = data;
    }

    public final Response getResponse() {
	return response;
    }

    public final T getData() {
	return data;
    }
}

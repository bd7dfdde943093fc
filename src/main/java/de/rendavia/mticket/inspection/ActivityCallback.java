/*
 * InspectionMonitor.release accepts this type and unregisters it like any InspectionListener.
 */
package de.rendavia.mticket.inspection;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * The activity's side of the inspection events, with the request outcomes that need it.
 */
public interface ActivityCallback extends InspectionListener {

    void onUnauthorized();

    void onRequestError(HttpResponseStatus status);
}

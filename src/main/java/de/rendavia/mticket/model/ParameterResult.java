/*
 * Holder for a sub-form's parameters. The map is stored as given, not copied, so later changes by
 * the caller show through getParams.
 */
package de.rendavia.mticket.model;

import java.util.Map;

/**
 * Request parameters collected from a sub-form (name → value).
 */
public class ParameterResult {

    private final Map<String, String> params;

    public ParameterResult(Map<String, String> params) {
        this.params = params;
    }

    /**
     * @return the parameters, or null
     */
    public Map<String, String> getParams() {
        return params;
    }
}

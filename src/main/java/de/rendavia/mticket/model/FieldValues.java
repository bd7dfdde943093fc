package de.rendavia.mticket.model;

import java.util.LinkedHashMap;

/**
 * The values of a product form, field name → value, as a favourite keeps them.
 */
public class FieldValues extends LinkedHashMap<String, String> {
}

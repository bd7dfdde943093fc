/*
 * Abstract base of header animations keeping only the type string for subclasses.
 */
package de.rendavia.mticket.model.layout;

/**
 * Movement of an animated header image; AnimationTypeDeserializer picks the subclass by "type".
 */
public abstract class Animation {

    protected String type;
}

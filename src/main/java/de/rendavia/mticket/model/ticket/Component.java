/*
 * Base of all header components. It holds a type tag that subclasses can read and a name; neither
 * has a setter.
 */
package de.rendavia.mticket.model.ticket;

/**
 * One element of a ticket header. JSON: {"type", "name", …}; ComponentDeserializer picks the
 * subclass by "type".
 */
public abstract class Component {

    protected String type;
    private String name;

    public String getName() {
        return name;
    }
}

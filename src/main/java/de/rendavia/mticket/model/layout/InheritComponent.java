/*
 * Component whose constructor fixes its type to "inherit"; it adds no fields of its own.
 */
package de.rendavia.mticket.model.layout;

import de.rendavia.mticket.model.ticket.Component;

/**
 * "inherit": the area keeps the inherited element.
 */
public class InheritComponent extends Component {

    public InheritComponent() {
        type = "inherit";
    }
}

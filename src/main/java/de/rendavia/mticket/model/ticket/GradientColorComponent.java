/*
 * Header component with a gradient direction and a list of colour strings. This class keeps both
 * as given and checks neither the count nor the direction.
 */
package de.rendavia.mticket.model.ticket;

import java.util.List;

/**
 * "gradient_color": {"gradientType" ("horizontal", else vertical), "colors" (1 to 3)}.
 */
public class GradientColorComponent extends Component {

    private String gradientType;
    private List<String> colors;

    public String getGradientType() {
        return gradientType;
    }

    public List<String> getColors() {
        return colors;
    }
}

/*
 * Header component that holds only an image name, and the base that the animated and gyroscope
 * images extend.
 */
package de.rendavia.mticket.model.ticket;

/**
 * "image": {"imageName"}, a key of the template's images.
 */
public class ImageComponent extends Component {

    private String imageName;

    public String getImageName() {
        return imageName;
    }
}

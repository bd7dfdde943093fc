/*
 * Image component that adds an animation. The field's type is the layout Animation base class, of
 * which LinearAnimation and CircularAnimation are subclasses.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.layout.Animation;

/**
 * "animated_image": an image with an "animation" ("linear" or "circular").
 */
public class AnimatedImageComponent extends ImageComponent {

    private Animation animation;

    public Animation getAnimation() {
        return animation;
    }
}

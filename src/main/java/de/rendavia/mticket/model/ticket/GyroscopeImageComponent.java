package de.rendavia.mticket.model.ticket;

/**
 * "gyroscope_image": an image that moves with the device.
 */
public class GyroscopeImageComponent extends ImageComponent {
}

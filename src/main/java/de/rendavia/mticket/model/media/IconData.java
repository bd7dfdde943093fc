/*
 * Parcelable holder of one icon name string; CREATOR, built by JsonCreator for this class, is the
 * creator Android looks up when unparcelling it.
 */
package de.rendavia.mticket.model.media;

import android.os.Parcelable;

import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;

/**
 * The icon of a product: {"iconName"}, a resource identifier.
 */
public class IconData extends JsonParcelable {

    public static final Parcelable.Creator<IconData> CREATOR = new JsonCreator<>(IconData.class);

    private String iconName;

    public String getIconName() {
        return iconName;
    }
}

/*
 * Identifies a form field by an index, a section and a name, so it can serve as a key in
 * hash-based collections and travel in a Parcel. The Parcel constructor reads the three values
 * back in the same order writeToParcel writes them, and IdentCreator calls that constructor.
 */
package de.rendavia.mticket.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.model.form.FieldKey;

/**
 * Key of a form field: its index, section and name.
 */
public class Ident implements Parcelable, FieldKey {

    /**
     * The Android framework looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<Ident> CREATOR = new IdentCreator();

    private final int index;
    private final String section;
    private final String name;

    public Ident(int index, String section, String name) {
        this.index = index;
        this.section = section;
        this.name = name;
    }

    /**
     * Must read int, string, string in the order writeToParcel writes them, or the values land in
     * the wrong fields.
     */
    Ident(Parcel in) {
        this(in.readInt(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(section);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Ident)) {
            return false;
        }
        Ident other = (Ident) o;
        // TextUtils.equals treats two nulls as equal, so a key with a null section or name still
        // matches its copy.
        return index == other.index && TextUtils.equals(section, other.section)
                && TextUtils.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with null strings counting as 0; e.g. index 2 with both
        // strings null gives 31 * (62 + 0) + 0 = 1922.
        return 31 * (31 * index + (section == null ? 0 : section.hashCode()))
                + (name == null ? 0 : name.hashCode());
    }
}

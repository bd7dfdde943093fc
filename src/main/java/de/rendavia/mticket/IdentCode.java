/*
 * Pairs an Ident with an int code as an immutable value that can be compared, hashed and sent
 * through an Android Parcel. Equality and hashing both use the two fields, and a null ident equals
 * only another null ident. The Parcel constructor reads the fields in the same order that
 * writeToParcel writes them, and IdentCodeCreator rebuilds instances through that constructor.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.view.Ident;

public class IdentCode implements Parcelable
{
    /**
     * The platform looks this field up when unparcelling, and the creator then calls the Parcel
     * constructor below.
     */
    public static final Creator<IdentCode> CREATOR = new IdentCodeCreator();

    private final Ident ident;
    private final int code;

    public IdentCode(final Ident ident, final int code)
    {
        this.ident = ident;
        this.code = code;
    }

    public final Ident getIdent()
    {
        return ident;
    }

    public final int getCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return IdentCode.class.getSimpleName() + "{ident=" + ident + " code=" + code + "}";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Mixes in code first and then ident, with a null ident mapped to 0, so objects that
        // equals treats as equal get equal hashes.
        result = prime * result + code;
        result = prime * result + ((ident == null) ? 0 : ident.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Starts as true and is cleared only by a failed check, so the same-instance case falls
        // through as equal.
        boolean result = true;
        if (obj == this)
        {
            // intentionally left blank
        }
        else if (obj == null)
        {
            result = false;
        }
        else if (getClass() != obj.getClass())
        {
            result = false;
        }
        else
        {
            final IdentCode other = (IdentCode) obj;
            if (code != other.code)
            {
                result = false;
            }
            else
            {
                if (ident == null)
                {
                    if (other.ident != null)
                    {
                        result = false;
                    }
                }
                else if (!ident.equals(other.ident))
                {
                    result = false;
                }
            }
        }
        return result;
    }

    public IdentCode(Parcel in)
    {
        // Must read ident before code to match the order in writeToParcel, or the values would be
        // read from the wrong positions in the stream.
        ident = in.readParcelable(Ident.class.getClassLoader());
        code = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(ident, flags);
        dest.writeInt(code);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}

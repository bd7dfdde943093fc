package de.rendavia.mticket;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs the request code and result code of one activity result with the returned Intent.
 * Instances are value objects for equals and hashCode.
 */
public class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR =
            new ActivityResultCreator();

    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    /**
     * Create a new result from a {@code startActivityForResult()} call.
     *
     * @param requestCode The request code specified in {@code startActivityForResult}
     * @param resultCode  The result code being returned
     * @param data        The Intent (containing result data) being returned.
     */
    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    /** The request code specified in {@code startActivityForResult}. */
    public final int getRequestCode() {
        return requestCode;
    }

    /** The result code being returned. */
    public final int getResultCode() {
        return resultCode;
    }

    /** The Intent (containing result data) being returned. */
    public final Intent getData() {
        return data;
    }

    @Override
    public int hashCode() {
        // Only whether data is null enters the hash, not the Intent's contents, which keeps this
        // consistent with equals.
        int result = 31 + resultCode;
        result = 31 * result + requestCode;
        result = 31 * result + (data == null ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ActivityResult other = (ActivityResult) obj;
        // Results are equal when both codes match and both have, or both lack, an Intent. Intent
        // contents are never compared.
        if (requestCode != other.requestCode ||
                resultCode != other.resultCode) {
            return false;
        }
        if ((data == null) != (other.data == null)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return ActivityResult.class.getSimpleName() + "{" + "requestCode=" + requestCode + " " +
                "resultCode=" + resultCode + " " + "data=" + data + "}";
    }

    /**
     * Construct a new ActivityResult from the data in a {@link Parcel}.
     */
    public ActivityResult(Parcel in) {
        // The read order here must match writeToParcel exactly: requestCode, resultCode, then
        // data.
        requestCode = in.readInt();
        resultCode = in.readInt();
        data = in.readParcelable(Intent.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null Intent is written as null and read back as null.
        dest.writeInt(requestCode);
        dest.writeInt(resultCode);
        dest.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

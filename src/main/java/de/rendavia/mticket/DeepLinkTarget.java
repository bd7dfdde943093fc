/*
 * Holds one route's target and keeps the fragment only weakly, so a pending route does not keep a
 * destroyed fragment alive; callers must check fragmentRef.get() for null.
 */
package de.rendavia.mticket;

import android.os.Parcelable;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Where a deep-link return goes: the fragment that asked, its request code and its data.
 */
public class DeepLinkTarget {

    public final WeakReference<Fragment> fragmentRef;
    public final int requestCode;
    public final Parcelable data;

    public DeepLinkTarget(Fragment fragment, int requestCode, Parcelable data) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.requestCode = requestCode;
        this.data = data;
    }
}

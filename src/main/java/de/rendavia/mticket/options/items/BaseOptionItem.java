/*
 * Base type for one entry of the options list: it holds a display name, an optional description
 * and an icon resource name, and leaves the tap action to subclasses. Subclasses override
 * getDescription, getName, isVisible, getCheckboxState and update to make an entry depend on login
 * type or on stored preferences.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.util.ViewUtils;

public abstract class BaseOptionItem {

    /**
     * Return values of getCheckboxState: NONE for entries that use the default, and UNCHECKED or
     * CHECKED for toggle entries.
     */
    public static final int CHECK_NONE = 0;
    public static final int CHECK_UNCHECKED = 1;
    public static final int CHECK_CHECKED = 2;

    protected CharSequence name;
    protected CharSequence description;
    protected String icon;

    /**
     * Context passed to the constructor, used by subclasses for strings, preferences and dialogs.
     */
    private Context mContext;

    public BaseOptionItem(Context context) {
        mContext = context;
    }

    public BaseOptionItem(Context context, CharSequence name, CharSequence description) {
        mContext = context;
        this.name = name;
        this.description = description;
    }

    public Context getContext(){
        return mContext;
    }

    public void setName(CharSequence name) {
        this.name = name;
    }

    public CharSequence getName() {
        return name;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public CharSequence getDescription() {
        return description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * An icon counts as present only when the name is non-null and non-empty.
     */
    public boolean hasIcon() {
        return icon != null && icon.length() > 0;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Entries that do not override this report CHECK_NONE.
     */
    public int getCheckboxState() {
        return CHECK_NONE;
    }

    /**
     * Looks the drawable up by the stored icon name through ViewUtils.
     */
    public Drawable getIconDrawable() {
        return ViewUtils.getDrawableByName(mContext, icon);
    }

    /**
     * Default: shown for every authentication type; subclasses narrow this.
     */
    public boolean isVisible(MobileShopAuthType authType) {
        return true;
    }

    /**
     * Called when the entry is tapped; the argument is the options fragment that hosts the list.
     */
    public abstract void onAction(BaseOptionFragment fragment);

    @Override
    public String toString() {
        return "BaseOptionItem{" +
                ", name=" + name +
                ", description=" + description +
                ", icon='" + icon + '\'' +
                '}';
    }

    /**
     * Hook with no effect here; GeolocationOptionItem overrides it to refresh its cached checkbox
     * state.
     */
    public void update() {

    }
}

/*
 * Creates a Button whose background is replaced by a drawable resolved from the theme.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import de.rendavia.mticket.util.ViewUtils;

/**
 * A button with the background of the theme attribute rentero_widget_button_background.
 */
public class ThemeButton extends Button {

    public ThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int background = ViewUtils.getThemeDrawableId(context);
        // With 0 the button keeps the background its style gives it.
        if (background != 0) {
            setBackgroundResource(background);
        }
    }
}

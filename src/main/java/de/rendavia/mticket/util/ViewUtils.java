package de.rendavia.mticket.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.FormLayout;
import de.rentero.mobile.android.wienerlinien.R;

import java.io.ByteArrayInputStream;

public class ViewUtils {

    private static final String tag = ViewUtils.class.getSimpleName();

    public static void scheduleFocus( View activateOnFocus ) {
        // A new Handler binds to the calling thread's Looper, so this must run on a Looper thread.
        // A zero delay still defers focus until queued work such as layout has run.
        new Handler().postDelayed( new FocusRequestRunnable( activateOnFocus ), 0 );
    }

    public static void focusAndSelectEnd( EditText input ) {
        ViewUtils.scheduleFocus( input );
        // Both posts go into the same queue with zero delay, so focus is requested before the
        // cursor moves.
        new Handler().postDelayed( new CursorToEndRunnable( input ), 0 );
    }

    /**
     * If a field of the given {@code FormLayout} has an ERROR state, this method will scroll down to that field using the specified {@code ScrollView}.
     */
    public static void scrollToErrorField( FormLayout formLayout, ScrollView scrollView ) {
        FormField field = formLayout.getFirstErrorField();

        if( field != null ) {
            new StringBuilder( "scrollToErrorField" ).append( " " ).append( "firstErrorField=" )
                    .append( field );
            // The target is the field's bottom plus the heights of every earlier field. Example:
            // earlier heights 100 and 50 with bottom 400 give 550.
            int scrollY = field.getBottom();
            final int fieldIndex = formLayout.indexOf( field );
            for( int i = 0; i < fieldIndex; i++ ) {
                scrollY += formLayout.getFieldAt( i ).getHeight();
            }
            scrollView.scrollTo( 0, scrollY );
        }
    }

    /**
     * Returns the {@code color} that joins an attribute with specified {@code attr_name} that belongs to the same theme of the {@code Context} provided.
     */
    public static int getThemeColor( Context context, int attrName ) {
        // Returns 0 when the attribute is not set or when reading it fails.
        int result = 0;
        TypedArray a = getThemeAttributes( context, attrName );
        try {
            result = a.getColor( 0, 0 );
        } catch( Exception e ) {
            //swallow
            String resourceName = context.getResources().getResourceName( attrName );
            new StringBuilder( "getThemeColor()" ).append( " " )
                    .append( "error at attr_name: " )
                    .append( resourceName )
                    .append( " (id: " )
                    .append( attrName )
                    .append( ")" );
        } finally {
            // The TypedArray is recycled on every path and must not be read afterwards.
            a.recycle();
        }
        return result;
    }

    /**
     * Returns the {@code drawable id} of the widget button background attribute of the theme of the {@code Context} provided.
     */
    public static int getThemeDrawableId( Context context ) {
        int result = 0;
        TypedArray a = getThemeAttributes( context, R.attr.rentero_widget_button_background );
        try {
            // Returns 0 when the theme has no resource for the attribute.
            result = a.getResourceId( 0, 0 );
        } catch( Exception e ) {
            //swallow
            String attr_name =
                    context.getResources().getResourceName( R.attr.rentero_widget_button_background );
            new StringBuilder( "getThemeDrawable()" ).append( " " ).append( "error at attr_name: " )
                    .append( attr_name )
                    .append( " (id: " + R.attr.rentero_widget_button_background + ")" );

        } finally {
            a.recycle();
        }
        return result;
    }

    /**
     * Returns a {@code TypedArray} with the given attribute resolved against the app theme.
     */
    private static TypedArray getThemeAttributes( Context context, int attr_name ) {
        // The array has one entry, so the attribute value sits at index 0. The caller must recycle
        // the result.
        int[] attrs = new int[] {
                attr_name
        };
        Resources.Theme theme = context.getTheme();
        int theme_id = getThemeStyleId( context );
        // Values come from the backend's theme style, not from the theme the context currently
        // applies. getThemeStyleId may throw if no style exists.
        return theme.obtainStyledAttributes( theme_id, attrs );
    }

    /**
     * Returns the {@code Drawable} associated with the specified {@code name}, or null if there is no matching name.
     */
    public static Drawable getDrawableByName( Context context, String name ) {
        Drawable drawable;
        // The package comes from the package owning R.raw.info_options, not from the context's
        // package name.
        String package_name = context.getResources().getResourcePackageName( R.raw.info_options );
        int resourceId = context.getResources().getIdentifier( name, "drawable", package_name );

        // getIdentifier returns 0 for an unknown name. The caller then receives null.
        if( resourceId == 0 ) {
            Logger.log( tag,
                        "getDrawableByName(): No drawable found with the name \"" + name + "\"" );

            drawable = null;
        } else {
            drawable = context.getResources().getDrawable( resourceId );
        }

        return drawable;
    }

    /**
     * Create a drawable from the Base64 encoded {@code data} string.
     */
    public static Drawable decodeBase64Drawable( Context context, String data ) {
        BitmapDrawable result;
        try {
            // Any failure, including text that is not Base64, falls back to the fallback_pixel
            // drawable.
            byte[] byteArray = Base64.decode( data, Base64.DEFAULT );
            ByteArrayInputStream inputStream = new ByteArrayInputStream( byteArray );
            result = new BitmapDrawable( context.getResources(), inputStream );
        } catch( Exception e ) {
            Logger.log( tag, e.getMessage(), e );
            result = ( BitmapDrawable )context.getResources().getDrawable( R.drawable.fallback_pixel );
        }
        return result;
    }

    /**
     * Retrieves the id of the style named after the app name of the active backend.
     *
     * In case no id was retrieved using the app name, the {@code ThemeDefault} style will be returned instead.
     */
    public static int getThemeStyleId( Context context ) {
        // The style is looked up by the active backend's app name, so each backend can have its
        // own theme.
        int styleId =
                getStyleIdentifier( context, BackendManager.getActiveBackend().getAppName() );

        if ( styleId == 0 ) {
            styleId = getStyleIdentifier( context, "ThemeDefault" );
            if ( styleId == 0 ) {
                // With neither the backend style nor ThemeDefault available, this throws and every
                // theme lookup fails.
                throw new RuntimeException(
                        "No machting Theme found. Even a default Theme is not available." );
            }
        }

        return styleId;
    }

    private static int getStyleIdentifier( Context context, String appName ) {
        final String resourcePackageName = ResourceUtil.getResourcePackageName( context.getResources() );
        // Returns 0 when no style has that name.
        return context.getResources().getIdentifier( appName, "style", resourcePackageName );
    }
}

/*
 * Shows a photo field's image and fills its value from a picked contact or any image URI. A tap
 * asks the host for the contacts permission or starts a contact pick under REQUEST_CONTACT.
 * setImageUri decodes the chosen image, recompresses it to JPEG and stores it Base64 encoded
 * through setValue. refresh draws whatever value is current, and setDisplayValue calls it so the
 * image follows every shown value.
 */
package de.rendavia.mticket.view.field;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.ImageView;

import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.dialog.BaseField;
import de.rendavia.mticket.view.holder.FieldHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A photo field: shows the photo and keeps it as its value, a Base64 JPEG. A tap picks a contact,
 * whose data the form's fragment fills in (this field its photo).
 */
public class PhotoFieldView extends BaseField {

    /**
     * The request code passed with the pick, so the host can match the result to this field.
     */
    private static final int REQUEST_CONTACT = 12;

    private ImageView image;

    public PhotoFieldView(FormField formField) {
        super(formField);
    }

    @Override
    protected FieldHolder createView(LayoutInflater inflater, FieldDefinition definition) {
        // adjustViewBounds keeps the photo's aspect ratio when the view is scaled.
        image = new ImageView(getContext());
        image.setAdjustViewBounds(true);
        return createDefaultView(inflater, image);
    }

    /**
     * Asks for the contacts permission first where it is missing.
     */
    @Override
    protected void onFieldClick(FieldHolder holder) {
        // Without the permission, this tap only notifies the host and no pick is started.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            getHost().notifyFieldPermissionRequired(Manifest.permission.READ_CONTACTS);
        } else {
            getHost().startFieldActivity(getFieldLayout().getIdent(),
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
        }
    }

    /**
     * Takes the photo of a contact (a contacts URI) or the image at the URI.
     *
     * @throws FileNotFoundException if there is no image
     */
    public void setImageUri(Uri uri) throws FileNotFoundException {
        ContentResolver resolver = getContext().getContentResolver();
        // Contacts URIs need openContactPhotoInputStream, which returns null when the contact has
        // no photo. Other URIs are opened directly.
        InputStream in = ContactsContract.AUTHORITY.equals(uri.getAuthority())
                ? ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri)
                : resolver.openInputStream(uri);
        // A missing photo is reported like a missing file, so callers handle one exception for
        // both.
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // read already
            }
        }
        // decodeStream returns null for data that is not an image.
        if (bitmap == null) {
            throw new FileNotFoundException(uri.toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 of 100. Base64 then grows it by 4/3, so a 30,000-byte JPEG becomes a
        // 40,000-character value.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the value on one line with no newlines.
        setValue(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * Shows the photo of the value.
     */
    public void refresh() {
        // A null value clears the image.
        image.setImageDrawable(getValue() != null
                ? ViewUtils.decodeBase64Drawable(getContext(), getValue()) : null);
    }

    @Override
    public void setDisplayValue(String value) {
        super.setDisplayValue(value);
        refresh();
    }
}

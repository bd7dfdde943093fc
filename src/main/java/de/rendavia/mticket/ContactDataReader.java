/*
 * Turns one contact from the Android contacts provider into a flat map of form field values, and
 * helps copy those values into a form layout. The constructor takes the contact id from the last
 * path segment of the contact URI. readContact then runs one query per data kind (postal address,
 * organization, phone, email, name, event) against the Data table through queryData, closing each
 * cursor in a finally block. The map also carries the contact URI under URI_KEY. setPhotoFromUri
 * later reads that URI to load the contact photo, while copyMobileToPhoneField moves a lone mobile
 * number into the phone field.
 */
package de.rendavia.mticket;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.model.form.FieldKey;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.FormLayout;
import de.rendavia.mticket.view.Ident;
import de.rendavia.mticket.view.field.PhotoFieldView;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ContactDataReader {
    private static final String TAG = ContactDataReader.class.getSimpleName();

    /**
     * Map key for the contact URI; it is qualified with the class name so it stays apart from the
     * plain field keys such as "street" or "phone".
     */
    public static final String URI_KEY = ContactDataReader.class.getName() + ".URI";

    /**
     * Form field keys for the phone and mobile-phone fields, used only by copyMobileToPhoneField.
     */
    private static final FieldKey PHONE_KEY = new Ident(0, "customer", "phone");
    private static final FieldKey MOBILE_PHONE_KEY = new Ident(0, "customer", "mobile_phone");

    private final ContentResolver contentResolver;
    private final String contactId;
    private final String contactUri;
    /**
     * Starts false and changes only when the postal query returns a row: it then records whether a
     * second postal row followed, and when false the organization name is read as well.
     */
    private boolean hasPostalAddress = false;

    public ContactDataReader(Uri contactUri, Context context) {
        contentResolver = context.getContentResolver();
        contactId = contactUri.getLastPathSegment();
        this.contactUri = contactUri.toString();
    }

    /**
     * @return Freiform-Datenfelder für die erfassten Werte.
     */
    public final HashMap<String,String> readContact() {
        Cursor c;
        HashMap<String, String> map = new HashMap<String, String>();

        // Only the first postal row is used, and its street line is split into street and house
        // number.
        c = queryData(StructuredPostal.CONTENT_ITEM_TYPE, new String[]{
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
        },
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE
                        + " != " + ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME
        );
        try {
            if (c != null && c.moveToFirst()) {
                String streetAddress = c.getString(c.getColumnIndex(StructuredPostal.STREET));
                if (streetAddress != null) {
                    streetAddress = streetAddress.trim();
                    String number = "";
                    // The last space-separated token is taken as the house number when it is
                    // digits with an optional letter, e.g. "Ringstrasse 5a" gives street
                    // "Ringstrasse" and number "5a". A line without a space, or whose last token
                    // fits neither pattern, is kept whole with an empty number.
                    final int spacePos = streetAddress.lastIndexOf(' ');
                    if (spacePos >= 0) {
                        String mainAddress = streetAddress.substring(0, spacePos).trim();
                        String potentialNumber = streetAddress.substring(spacePos + 1, streetAddress.length());
                        if (potentialNumber.matches("[0-9]+[a-zA-Z]?")) {
                            streetAddress = mainAddress;
                            number = potentialNumber;
                        } else if (potentialNumber.matches("[a-zA-Z]")) {
                            // the number may be separated from its letter suffix, e.g. "12 b"
                            final int spacePos2 = mainAddress.lastIndexOf(' ');
                            // spacePos2 indexes mainAddress, which is a prefix of the already
                            // trimmed streetAddress, so the same index works here. For "Main
                            // Street 12 b" it points before "12", this substring is "12 b", and
                            // the street becomes "Main Street". When spacePos2 is -1 the substring
                            // is the whole line and the check below rejects it.
                            potentialNumber = streetAddress.substring(spacePos2 + 1, streetAddress.length());
                            if (spacePos2 >= 0 && potentialNumber.matches("[0-9]+\\s+[a-zA-Z]")) {
                                streetAddress = mainAddress.substring(0, spacePos2).trim();
                                number = potentialNumber;
                            }
                        }
                    }
                    map.put("street", streetAddress);
                    map.put("street_number", number);
                }

                String postCode = c.getString(c.getColumnIndex(StructuredPostal.POSTCODE));
                if (postCode != null) {
                    map.put("postal_code", postCode);
                }

                String city = c.getString(c.getColumnIndex(StructuredPostal.CITY));
                if (city != null) {
                    map.put("city", city);
                }

                String country = c.getString(c.getColumnIndex(StructuredPostal.COUNTRY));
                if (country != null) {
                    map.put("country", country);
                }

                // try to query the second entry
                hasPostalAddress = c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // The company is read only when the postal query gave a null cursor, no row, or a single
        // row.
        if (!hasPostalAddress) {
            try {
                c = queryData(CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        new String[]{CommonDataKinds.Organization.COMPANY}, null
                );

                if (c != null && c.moveToFirst()) {
                    String company = c.getString(c.getColumnIndex(CommonDataKinds.Organization.COMPANY));
                    if (company != null) {
                        map.put("company", company);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        putPhoneNumbers(map);

        // Below Honeycomb the email lookup is skipped, leaving both email keys absent from the
        // map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                c = queryData(CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                        ContactsContract.CommonDataKinds.Email.TYPE + " != "
                                + ContactsContract.CommonDataKinds.Email.TYPE_HOME
                );

                if (c != null && c.moveToFirst()) {
                    String address = c.getString(c.getColumnIndex(CommonDataKinds.Email.ADDRESS));
                    if (address != null) {
                        // store to "email" and "email2" field
                        map.put("email", address);
                        map.put("email2", address);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        try {
            // Only the first name row is used; prefix, given name and family name are each stored
            // only when non-null, so missing parts leave their keys out.
            c = queryData(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    new String[]{
                            CommonDataKinds.StructuredName.PREFIX,
                            CommonDataKinds.StructuredName.FAMILY_NAME,
                            CommonDataKinds.StructuredName.GIVEN_NAME
                    }, null
            );

            if (c != null && c.moveToFirst()) {
                String prefix = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PREFIX));
                if (prefix != null) {
                    map.put("title", prefix);
                }

                String givenName = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                if (givenName != null) {
                    map.put("first_name", givenName);
                }

                String familyName = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
                if (familyName != null) {
                    map.put("last_name", familyName);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // read birthday
        try {
            // Takes the start date of the first event row of this contact, without checking the
            // event type, and stores it reformatted.
            c = queryData(CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                    new String[]{CommonDataKinds.Event.START_DATE}, null
            );

            if (c != null && c.moveToFirst()) {
                String date = c.getString(c.getColumnIndex(CommonDataKinds.Event.START_DATE));
                if (date != null) {
                    map.put("birthday", formatBirthday(date));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Added last, so the URI is present even when every query returned nothing.
        map.put(URI_KEY, contactUri);

        return map;
    }

    /**
     * Every query goes to the Data table, limited by bound arguments to rows of the given MIME
     * type belonging to this contact; the caller must close the returned cursor, which may be
     * null.
     */
    private Cursor queryData(String contentItemType, String[] projection, String selection) {
        final String[] selectionArgs = {contentItemType, contactId};
        return contentResolver.query(Data.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND "
                + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                selectionArgs, selection);
    }

    /**
     * Reads at most two phone rows in cursor order. NORMALIZED_NUMBER is preferred on Jelly Bean
     * and later, and NUMBER is the fallback when it is null or not projected. A later number is
     * stored only if its mobile-ness differs from the last stored one. For example, a mobile
     * followed by a work number fills "mobile_phone" and "phone", while two mobiles stop after the
     * first.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void putPhoneNumbers(HashMap<String, String> map) {
        Cursor c = null;
        try {
            c = queryData(Phone.CONTENT_ITEM_TYPE,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    ? new String[]{Phone.TYPE, Phone.NUMBER, Phone.NORMALIZED_NUMBER}
                    : new String[]{Phone.TYPE, Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.TYPE + " NOT IN ("
                    + ContactsContract.CommonDataKinds.Phone.TYPE_HOME
                    + ", " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    + ")"
            );

            if (c != null) {
                // at most two numbers: one mobile and one other
                int lastType = -1;
                int i = 0;
                // A row whose number is null still counts toward the two-row limit, since i is
                // incremented regardless.
                while (i < 2 && c.moveToNext()) {
                    String number = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        number = c.getString(c.getColumnIndex(Phone.NORMALIZED_NUMBER));
                    }

                    if (number == null) {
                        number = c.getString(c.getColumnIndex(Phone.NUMBER));
                    }

                    if (number != null) {
                        int type = c.getInt(c.getColumnIndex(Phone.TYPE));
                        // With i == 0 the first number is always taken; if that first row had no
                        // number, lastType stays -1 and a second row is stored only when it is a
                        // mobile.
                        if (i == 0 || (lastType == Phone.TYPE_MOBILE) != (type == Phone.TYPE_MOBILE)) {
                            map.put((type == Phone.TYPE_MOBILE) ? "mobile_phone" : "phone", number);
                            lastType = type;
                        } else {
                            // already filled
                            return;
                        }
                    }

                    i++;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Parses a leading yyyy-MM-dd date and rewrites it with a time part, e.g. "1980-04-07" becomes
     * "1980-04-07 00:00:00"; a value that does not parse is logged and returned unchanged.
     */
    private static String formatBirthday(String date) {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd"); // date without time

        try {
            Date d = formatDate.parse(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            date = String.format("%tY-%tm-%td %tT", cal, cal, cal, cal);
        } catch (ParseException ex) {
            Logger.log(TAG, ex.getMessage(), ex);
        }
        return date;
    }

    /**
     * Loads the image behind the URI stored under URI_KEY into the layout's photo field, and does
     * nothing when the field or the URI is missing. The field implementation must be a
     * PhotoFieldView, or the cast throws.
     */
    public static void setPhotoFromUri(HashMap<String, String> extraData, FormLayout layout, FieldKey photoKey) {
        FormField field = layout.findField(photoKey);
        if (field != null) {
            String uriString = extraData.get(URI_KEY);
            PhotoFieldView photoField = (PhotoFieldView) field.getFieldImpl();
            if (uriString != null) {
                Uri uri = Uri.parse(uriString);
                boolean success = false;
                try {
                    photoField.setImageUri(uri);
                    success = true;
                } catch (FileNotFoundException ex) {
                    // no-op
                }
                // The field is refreshed only when the image was set without a
                // FileNotFoundException and validation passes; a missing file leaves the field as
                // it was.
                if (success && photoField.validate(false, null)) {
                    photoField.refresh();
                }
            }
        }
    }

    /**
     * Acts only when the contact gave a mobile number but no other phone, and the layout has a
     * phone field but no mobile field; the mobile number is then written into the phone field.
     */
    public static void copyMobileToPhoneField(HashMap<String, String> extraData, FormLayout layout) {
        String phone = extraData.get("phone");
        String mobile = extraData.get("mobile_phone");
        if (phone == null && mobile != null) {
            FormField phoneField = layout.findField(PHONE_KEY);
            FormField mobileField = layout.findField(MOBILE_PHONE_KEY);
            if (phoneField != null && mobileField == null) {
                phoneField.getFieldImpl().setValue(mobile);
            }
        }
    }
}

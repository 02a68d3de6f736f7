package com.belrinia.fragments.home;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts for the tests (Robolectric has no contacts provider): phone rows by display
 * name, look-ups by number, and the raw-contact inserts the app makes when it saves a contact.
 */
public class PhoneBook extends ContentProvider {

    /** name, number */
    public final List<String[]> phones = new ArrayList<>();
    private final List<String[]> rawContacts = new ArrayList<>();

    public static PhoneBook install() {
        return Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY).get();
    }

    public PhoneBook add(String name, String number) {
        phones.add(new String[]{name, number});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        String filter = selectionArgs != null && selectionArgs.length > 0
                ? selectionArgs[0].replace("%", "").toLowerCase() : "";
        List<String[]> rows = new ArrayList<>(phones);
        rows.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            boolean match = lookup
                    ? digits(row[1]).endsWith(digits(uri.getLastPathSegment())) && !digits(uri.getLastPathSegment()).isEmpty()
                    : row[0].toLowerCase().contains(filter);
            if (!match) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case Phone.DISPLAY_NAME_PRIMARY:
                        values[c] = row[0];
                        break;
                    case Phone.NUMBER:
                        values[c] = row[1];
                        break;
                    default:
                        values[c] = i + 1;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            rawContacts.add(new String[2]);
            return ContentUris.withAppendedId(uri, rawContacts.size());
        }
        String[] contact = rawContacts.get(values.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID) - 1);
        String type = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
            contact[0] = values.getAsString(StructuredName.DISPLAY_NAME);
        } else if (Phone.CONTENT_ITEM_TYPE.equals(type)) {
            contact[1] = values.getAsString(Phone.NUMBER);
        }
        if (contact[0] != null && contact[1] != null && !phones.contains(contact)) {
            phones.add(contact);
        }
        return ContentUris.withAppendedId(uri, rawContacts.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }
}

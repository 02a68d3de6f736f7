package com.belrinia.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's address book for a test: the contacts provider's contacts, phones and emails tables
 * over a few people, answering the queries the app makes (all contacts, a contact_id IN (...)
 * list, a display name LIKE filter).
 */
public class PhoneBook extends ContentProvider {

    private static final class Person {
        final long id;
        final String name;
        final String phone;
        final String email;

        Person(long id, String name, String phone, String email) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.email = email;
        }
    }

    private static final List<Person> people = new ArrayList<>();

    /** Installs the provider with the given people: name, phone number, email (or null), ... */
    public static void install(String... nameNumberEmail) {
        people.clear();
        for (int i = 0; i + 2 < nameNumberEmail.length; i += 3) {
            people.add(new Person(people.size() + 1, nameNumberEmail[i], nameNumberEmail[i + 1], nameNumberEmail[i + 2]));
        }
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        List<Long> ids = idsIn(selection);
        String like = selection != null && selection.contains("LIKE") && selectionArgs != null
                ? selectionArgs[0].replace("%", "").toLowerCase(Locale.ROOT) : null;
        String[] columns;
        if (path.endsWith("/phones")) {
            columns = new String[]{"_id", "contact_id", "display_name", "data1", "data2"};
        } else if (path.endsWith("/emails")) {
            columns = new String[]{"_id", "contact_id", "display_name", "data1", "data2"};
        } else {
            columns = new String[]{"_id", "display_name", "has_phone_number", "contact_last_updated_timestamp"};
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
        List<Person> sorted = new ArrayList<>(people);
        sorted.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        for (Person p : sorted) {
            if ((ids != null && !ids.contains(p.id)) || (like != null && !p.name.toLowerCase(Locale.ROOT).contains(like))) {
                continue;
            }
            Object[] row;
            if (path.endsWith("/phones")) {
                row = new Object[]{p.id * 10, p.id, p.name, p.phone, "2"};
            } else if (path.endsWith("/emails")) {
                if (p.email == null) {
                    continue;
                }
                row = new Object[]{p.id * 10 + 1, p.id, p.name, p.email, "1"};
            } else {
                row = new Object[]{p.id, p.name, "1", String.valueOf(System.currentTimeMillis())};
            }
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                int index = indexOf(columns, column);
                builder.add(index < 0 ? null : row[index]);
            }
        }
        return cursor;
    }

    private static int indexOf(String[] columns, String column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }

    /** The ids of a "contact_id IN (1,2)" selection, or null for none. */
    private static List<Long> idsIn(String selection) {
        if (selection == null || !selection.contains(" IN ")) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(selection.substring(selection.indexOf('(')));
        while (m.find()) {
            ids.add(Long.parseLong(m.group()));
        }
        return ids;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

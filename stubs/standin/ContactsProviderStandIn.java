/*
 * Stand-in for the phone's contacts provider, part of Android, the host, which Robolectric lacks.
 * Not in the app's manifest: runs and tests register it for ContactsContract.AUTHORITY
 * (Robolectric.setupContentProvider) and put contacts into it with addContact. It answers the
 * queries the app makes, computed from those contacts: the phone rows, the lookup of a number and
 * a contact's photo.
 */
package standin;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsProviderStandIn extends ReadOnlyProvider {

    private static final int PHONES = 1;
    private static final int LOOKUP = 2;
    private static final int PHOTO = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
    }

    private static class Person {
        long id;
        String name;
        byte[] photo;
        String[] numbers;
    }

    private final List<Person> people = new ArrayList<>();

    /** Adds a contact with its numbers (one phone row each) and photo (null for none); returns its id. */
    public long addContact(String name, byte[] photo, String... numbers) {
        Person person = new Person();
        person.id = people.size() + 1;
        person.name = name;
        person.photo = photo;
        person.numbers = numbers;
        people.add(person);
        return person.id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        int match = MATCHER.match(uri);
        for (Person person : people) {
            if (match == PHOTO) {
                if (person.id == Long.parseLong(uri.getPathSegments().get(1)) && person.photo != null) {
                    rows.add(row(ContactsContract.Contacts.Photo.PHOTO, person.photo));
                }
                continue;
            }
            for (String number : person.numbers) {
                if (match == PHONES) {
                    Map<String, Object> row = row(ContactsContract.Data._ID, rows.size() + 1);
                    row.put(ContactsContract.Data.CONTACT_ID, person.id);
                    row.put(ContactsContract.Data.DISPLAY_NAME, person.name);
                    row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                    rows.add(row);
                } else if (match == LOOKUP && digits(number).equals(digits(uri.getLastPathSegment()))) {
                    Map<String, Object> row = row(ContactsContract.PhoneLookup._ID, person.id);
                    row.put(ContactsContract.PhoneLookup.DISPLAY_NAME, person.name);
                    row.put(ContactsContract.PhoneLookup.NUMBER, number);
                    rows.add(row);
                    break;
                }
            }
        }
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        if (projection == null) {
            projection = new String[]{ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Map<String, Object> row(String column, Object value) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(column, value);
        return row;
    }

    /** A number as dialled: its digits and a leading +, so "555 01-23" is "5550123". */
    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9+]", "");
    }
}

/*
 * Stand-in, for the Robolectric host only, for the phone's contacts provider (Robolectric has
 * none). Written from what PepperContactsManager asks of it: the data rows live in an in-memory
 * SQLite table, so the app's own selections run as SQL as they are. Each raw contact is its own
 * contact (contact_id = raw_contact_id). Register it with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 */
package evvinor.android.roboshield;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

/**
 * Keeps every data row in one in-memory SQLite table and serves the data, phone and phone-lookup
 * URIs from it. Each insert or update rebuilds the StructuredName rows' data1 from the name parts,
 * and queries then expose that value as display_name on every row of the same contact.
 */
public class ContactsProviderStandIn extends ContentProvider {
  private static final String NAME = StructuredName.CONTENT_ITEM_TYPE;
  /** Each data row with its contact's display name, which the StructuredName row holds. */
  private static final String DATA_WITH_NAMES = "(SELECT d.*, (SELECT n.data1 FROM data n"
      + " WHERE n.contact_id = d.contact_id AND n.mimetype = '" + NAME + "') AS display_name FROM data d)";

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    StringBuilder columns = new StringBuilder();
    for (int i = 1; i <= 15; i++) {
      columns.append(", data").append(i);
    }
    db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
        + " contact_id INTEGER, mimetype TEXT, is_primary INTEGER" + columns + ")");
    return true;
  }

  /** Adds a contact with a StructuredName row and a phone row, as the Contacts app would. */
  public static void addContact(ContentResolver resolver, long rawContactId, String name, String number) {
    ContentValues values = new ContentValues();
    values.put(Data.RAW_CONTACT_ID, rawContactId);
    values.put(Data.MIMETYPE, NAME);
    values.put(StructuredName.GIVEN_NAME, name);
    resolver.insert(Data.CONTENT_URI, values);
    values.clear();
    values.put(Data.RAW_CONTACT_ID, rawContactId);
    values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
    values.put(Phone.NUMBER, number);
    values.put(Phone.TYPE, Phone.TYPE_MOBILE);
    resolver.insert(Data.CONTENT_URI, values);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
      return lookup(uri.getLastPathSegment(), projection);
    }
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(DATA_WITH_NAMES);
    if (uri.equals(Phone.CONTENT_URI)) {
      builder.appendWhere("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
    } else if (!uri.equals(Data.CONTENT_URI)) {
      throw new IllegalArgumentException("Unknown uri " + uri);
    }
    return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
  }

  /** The _id of each contact with a phone number that matches by the platform's rule. */
  private Cursor lookup(String number, String[] projection) {
    MatrixCursor result = new MatrixCursor(projection == null ? new String[] {PhoneLookup._ID} : projection);
    try (Cursor phones = db.rawQuery("SELECT DISTINCT contact_id, data1 FROM data WHERE mimetype = ?",
        new String[] {Phone.CONTENT_ITEM_TYPE})) {
      while (phones.moveToNext()) {
        if (PhoneNumberUtils.compare(number, phones.getString(1))) {
          result.addRow(new Object[] {phones.getLong(0)});
        }
      }
    }
    return result;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    // Each raw contact becomes its own contact here, whereas the platform's provider aggregates
    // raw contacts into contacts.
    row.put(Data.CONTACT_ID, values.getAsLong(Data.RAW_CONTACT_ID));
    long id = db.insertOrThrow("data", null, row);
    updateDisplayNames();
    return ContentUris.withAppendedId(Data.CONTENT_URI, id);
  }

  /** Each row keeps its mimetype and raw contact, as the platform's provider does. */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    ContentValues row = new ContentValues(values);
    row.remove(Data.MIMETYPE);
    row.remove(Data.RAW_CONTACT_ID);
    int count = db.update("data", row, selection, selectionArgs);
    updateDisplayNames();
    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return db.delete("data", selection, selectionArgs);
  }

  /** The display name (data1) follows the name's parts: prefix, given, middle, family, suffix. */
  private void updateDisplayNames() {
    db.execSQL("UPDATE data SET data1 = TRIM(COALESCE(data4 || ' ', '') || COALESCE(data2 || ' ', '')"
        + " || COALESCE(data5 || ' ', '') || COALESCE(data3 || ' ', '') || COALESCE(data6, ''))"
        + " WHERE mimetype = ? AND COALESCE(data2, data3, data4, data5, data6) IS NOT NULL", new Object[] {NAME});
  }

  @Override
  public String getType(Uri uri) {
    // Always null in this stub, whereas the platform's provider answers with the MIME type of the
    // URI.
    return null;
  }
}

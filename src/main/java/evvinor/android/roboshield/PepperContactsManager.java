/*
 * Keeps one device contact, found by phone number, in step with the call being screened. It
 * rewrites that contact's name, its phone rows (replaced by one row with a custom label) and its
 * photo (taken from an image in the app's assets), and on reset puts back a default name and label
 * with no photo. It also answers whether a caller's number belongs to any contact and lists the
 * names stored for a number. Each public method first checks the READ_CONTACTS grant and, without
 * it, does nothing or returns a neutral value. Updates find the contact and raw contact ids
 * through getContactDataByPhoneNumber, then send all changes in one applyBatch call.
 */
package evvinor.android.roboshield;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PepperContactsManager {
    private static final String LOG_TAG = "PepperContactsManager";
    private static final String DEFAULT_CONTACT_NAME = "RoboShield";
    private static final String DEFAULT_CONTACT_LABEL = "Automatic call forwarding";

    private final Context context;

    /**
     * Asset paths, relative to the app's assets folder, of the avatars that
     * updateContactFromCallData picks and updateContact opens through the AssetManager.
     */
    private enum CONTACT_AVATARS {
        VERIFIED("pepper/pepper-avatar-verified.jpg"),
        UNKNOWN("pepper/pepper-avatar-unverified.jpg"),
        SPAM("pepper/pepper-avatar-spam.jpg"),
        AURA_CUSTOMER_SUPPORT("pepper/aura-customer-support.jpg"),
        IDG_CUSTOMER_SUPPORT("pepper/idg-customer-support.jpg");

        private final String path;

        CONTACT_AVATARS(String path) {
            this.path = path;
        }
        public String getPath() {
            return this.path;
        }

    }

    public PepperContactsManager(Context context) {
        this.context = context;
    }

    /**
     * Gates every public method; when it returns false they return early with a neutral result:
     * nothing changed, caller allowed, or an empty name list.
     */
    private boolean checkPermission() {
        boolean isGranted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        Log.i(LOG_TAG, "Contacts permission granted: " + isGranted);
        return isGranted;
    }

    /**
     * Encodes the avatar as JPEG at quality 80, the byte form that the Photo.PHOTO column stores.
     */
    private byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }

    /**
     * Needs an existing contact whose number ends with contactPhone; otherwise it only logs. The
     * batch renames the contact and replaces all of its raw contact's phone rows with one
     * custom-type row holding contactPhone, whose label column (DATA3) is contactLabel. It also
     * replaces the photo rows with one built from contactAvatar. A null contactAvatar inserts a
     * photo row with no image, which clears the picture.
     */
    private void updateContact(String contactPhone, String contactName, String contactLabel, String contactAvatar) {
        Bundle contactData = getContactDataByPhoneNumber(contactPhone);
        // Both keys are absent from the Bundle when no phone row matched, so getString gives null
        // and the check below stops here.
        String contactId = contactData.getString("contactId");
        String contactRawId = contactData.getString("rawContactId");

        if (contactId == null || contactRawId == null) {
            Log.i(LOG_TAG, "Contact not found: " + contactPhone);
            return;
        }

        Log.i(LOG_TAG, String.format(
                "Update contact - number %s, name: %s, label: %s",
                contactPhone,
                contactName,
                contactLabel
        ));

        // Order matters inside the batch: each delete comes before the insert of the same kind, so
        // the new phone and photo rows are not removed along with the old ones.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Update contact name
        ContentProviderOperation.Builder nameOp = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{contactId,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}
                )
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, null)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, null)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, null);
        // Selects StructuredName rows by the aggregate CONTACT_ID, so every raw contact joined to
        // this contact gets the new name. Clearing middle, family, prefix and suffix leaves
        // contactName as the whole display name.
        operations.add(nameOp.build());

        nameOp.withYieldAllowed(true);

        // Delete existing contact numbers
        operations.add(ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                        ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                contactRawId}
                )
                .build());

        // Set new number
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        contactRawId
                )
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                )
                .withValue(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        contactPhone
                )
                .withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
                )
                .withValue(
                        ContactsContract.Data.DATA3,
                        contactLabel
                )
                .build()
        );

        // Replace avatar (an empty one when no avatar path is given)
        try {
            // Stays null when contactAvatar is null, as on reset.
            byte[] avatarData = null;
            if (contactAvatar != null) {
                // A missing asset throws IOException before either photo operation is added. The
                // catch below then lets the name and phone changes go ahead, and the old photo
                // stays.
                InputStream avatarStream = context.getAssets().open(contactAvatar);
                Bitmap newAvatarBitmap = BitmapFactory.decodeStream(avatarStream);
                avatarStream.close();
                avatarData = bitmapToByteArray(newAvatarBitmap);
                Log.i(LOG_TAG, "Pepper contact avatar path: " + contactAvatar);
            }

            // Photo rows are deleted across the whole contact but reinserted only on the one raw
            // contact that matched the number.
            operations.add(ContentProviderOperation
                    .newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(
                            ContactsContract.Data.CONTACT_ID + "=? AND " +ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{
                                    contactId,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                            }
                    )
                    .build());

            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            contactRawId
                    )
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                    )
                    .withValue(
                            ContactsContract.CommonDataKinds.Photo.PHOTO,
                            avatarData
                    )
                    .build());
        } catch (IOException e) {
            Log.i(LOG_TAG, "Pepper contact avatar error: " + e);
            e.printStackTrace();
        }

        // Apply batch
        try {
            // The batch runs once, after all operations are built. The result array has one entry
            // per operation, so a full update logs 5 and one whose avatar failed logs 3.
            ContentProviderResult[] result =
                    context
                            .getContentResolver()
                            .applyBatch(ContactsContract.AUTHORITY, operations);
            Log.i(LOG_TAG, "Pepper contact update rows: " + result.length);

        } catch (Exception e) {
            // Failures of the whole batch, such as a rejected operation or a lost provider
            // connection, are only logged; nothing is retried or reported to the caller.
            Log.i(LOG_TAG, "Pepper contact update error: " + e);
        }
    }

    /**
     * Builds the contact from the call data saved in preferences. The avatar follows callerStatus:
     * "verified" and "spam" have their own images, and any other status gets the unverified one. A
     * phoneType naming one of the two support lines then replaces that choice, so status "spam"
     * with phoneType "idg_customer_support" shows the IDG support avatar. Other phoneType values
     * keep the status avatar.
     */
    public void updateContactFromCallData(PepperPreferences preferences) {
        if (!this.checkPermission()) {
            return;
        }
        // A blank PepperCallData comes back when nothing is saved or the saved JSON fails to
        // parse.
        PepperCallData callData = preferences.getCallData();
        Log.i(LOG_TAG, "Pepper contact phone: " + callData.pepperPhoneNumber);

        String pepperContactAvatar;
        switch (callData.callerStatus) {
            case "verified":
                pepperContactAvatar = CONTACT_AVATARS.VERIFIED.getPath();
                break;

            case "spam":
                pepperContactAvatar = CONTACT_AVATARS.SPAM.getPath();
                break;

            default:
                pepperContactAvatar = CONTACT_AVATARS.UNKNOWN.getPath();
        }

        // The two support lines' phone types override the status choice.
        if (callData.phoneType != null) {
            switch (callData.phoneType) {
                case "idg_customer_support":
                    pepperContactAvatar = CONTACT_AVATARS.IDG_CUSTOMER_SUPPORT.getPath();
                    break;
                case "aura_customer_support":
                    pepperContactAvatar = CONTACT_AVATARS.AURA_CUSTOMER_SUPPORT.getPath();
                    break;
            }
        }

        // The contact rewritten is the one holding the Pepper number from the call data, not the
        // caller's own number.
        this.updateContact(
                callData.pepperPhoneNumber,
                callData.getCallerName(),
                callData.getLabel(),
                pepperContactAvatar
        );
    }

    /**
     * Restores the default name and label and clears the photo on the contact holding the saved
     * Pepper number. It reads the number saved by setPepperPhone, not the call data.
     */
    public void resetPepperContact(PepperPreferences preferences) {
        if (!this.checkPermission()) {
            return;
        }
        String pepperContactPhone = preferences.getPepperPhone();
        Log.i(LOG_TAG, "Reset Pepper Contact: " + pepperContactPhone);
        this.updateContact(
                pepperContactPhone,
                DEFAULT_CONTACT_NAME,
                DEFAULT_CONTACT_LABEL,
                null
        );
    }

    /**
     * Returns true without a lookup when the permission is missing. Otherwise the PhoneLookup
     * filter URI applies the contacts provider's own number matching, so the result is true only
     * when some contact has a number matching callerPhone.
     */
    public boolean shouldCallerBeAllowed(String callerPhone) {
        if (!this.checkPermission()) {
            return true;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callerPhone));
        String[] projection = { ContactsContract.PhoneLookup._ID};

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        // False for a null cursor, an empty result or a row with a null id.
        boolean isContact = !(cursor == null || !cursor.moveToFirst() || cursor.getString(0) == null);
        if (cursor != null) {
            cursor.close();
        }
        return isContact;
    }

    /**
     * Runs two queries: the first finds the contact id for the first phone row ending with
     * phoneNumber, and the second lists every phone row of that contact. The list holds the
     * contact's display name once per phone row, so a contact with three numbers gives the same
     * name three times; callers read index 0.
     */
    public ArrayList<String> getContactNamesByPhoneNumber(String phoneNumber) {
        ArrayList<String> names = new ArrayList<>();

        if (!this.checkPermission()) {
            return names;
        }
        Bundle contactData = getContactDataByPhoneNumber(phoneNumber);
        String contactId = contactData.getString("contactId");

        // With no match, contactId is null and String.valueOf turns it into the text "null", which
        // equals no contact id, so the list stays empty.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[] { String.valueOf(contactId) },
                null);

        if (cursor == null) {
            return names;
        }

        while (cursor.moveToNext()) {
            // PhoneLookup.DISPLAY_NAME names the same display_name column that phone rows carry; a
            // row without it is skipped rather than failing.
            int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            if (nameIndex != -1) {
                String name = cursor.getString(nameIndex);
                names.add(name);
            }
        }
        cursor.close();
        return names;
    }

    /**
     * Returns a Bundle with "contactId" and "rawContactId" from the first matching row, or an
     * empty Bundle when nothing matches or the cursor is null. The lint suppression covers
     * getColumnIndex possibly returning -1; both columns are in the projection, so they are
     * present.
     */
    @SuppressLint("Range")
    private Bundle getContactDataByPhoneNumber(String phoneNumber) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID};
        // Suffix match on both the raw and the normalized number. For example, "5551234"
        // matches a row whose NORMALIZED_NUMBER is "+15551234", but not one whose number only
        // holds those digits further on. Only the first row is used, and with no sort order that
        // row is not fixed.
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " +
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
        String[] selectionArgs = {"%" + phoneNumber, "%" + phoneNumber};

        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        Bundle data = new Bundle();

        if (cursor != null && cursor.moveToFirst()) {
            int columnIndexContactId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int columnIndexRawContactId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);

            String contactId = cursor.getString(columnIndexContactId);
            String rawContactId = cursor.getString(columnIndexRawContactId);

            data.putString("contactId", contactId);
            data.putString("rawContactId", rawContactId);
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }
}

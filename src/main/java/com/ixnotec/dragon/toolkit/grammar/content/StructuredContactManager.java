package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * Contact manager that reads the structured name parts of each visible contact.
 */
public class StructuredContactManager extends ContactManager {

    // Projection for the db query
    private static final String[] PROJECTION = new String[] {
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.IN_VISIBLE_GROUP,
            ContactsContract.Contacts._ID,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, };

    /**
     * Constructor
     * 
     * @param fileName the file name used for local persistent storage
     * @param fileManager File manager instance for local persistent storage
     * @param context Context in which this is operating.
     */
    public StructuredContactManager(String fileName, FileManager fileManager, Context context) {
        // Defaults to keeping the stored content file and to platform updates that are not manual.
        this(fileName, fileManager, false, false, context);
    }

    /**
     * Constructor
     * 
     * @param fileName the file name used for local persistent storage
     * @param fileManager File manager instance for local persistent storage
     * @param manualPlatformFullUpdate performFullUpdate() will be explicitly called
     * @param context Context in which this is operating.
     */
    public StructuredContactManager(String fileName, FileManager fileManager,
            boolean manualPlatformFullUpdate, Context context) {
        this(fileName, fileManager, false, manualPlatformFullUpdate, context);
    }

    /**
     * Constructor
     * 
     * @param fileName the file name used for local persistent storage
     * @param fileManager File manager instance for local persistent storage
     * @param resetFile reset the stored content file
     * @param manualPlatformFullUpdate performFullUpdate() will be explicitly called
     * @param context Context in which this is operating.
     */
    public StructuredContactManager(String fileName, final FileManager fileManager, boolean resetFile,
            boolean manualPlatformFullUpdate,
            Context context) {
        // The three constructors all end here, so any setup added belongs after this call.
        super(fileName, fileManager, resetFile, manualPlatformFullUpdate, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // Rows come from the data table filtered to the structured-name mime type, so each row
        // carries one contact's given, middle and family parts. A contact with no such row is
        // never emitted.
        return new UriPlatformFullIterator(_context, _uri, PROJECTION,
                ContactsContract.Data.MIMETYPE + "='"
                        + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                null, null) {
            private int colName;
            private int colId;
            private int colVisible;
            private int colLookupKey;

            // Structured Name columns
            private int colGivenName;
            private int colMiddleName;
            private int colFamilyName;
            private int colPhoneticGivenName;
            private int colPhoneticMiddleName;
            private int colPhoneticFamilyName;

            // This runs from the base constructor, before this anonymous class's own initializers.
            // So these fields must stay without initializers, or those would overwrite the indexes
            // read here.
            @Override
            protected void init(Cursor cursor) {
                // Each index below reads PROJECTION by position, so reordering PROJECTION means
                // reordering these lines too.
                colLookupKey = cursor.getColumnIndex(PROJECTION[0]);
                colName = cursor.getColumnIndex(PROJECTION[1]);
                colVisible = cursor.getColumnIndex(PROJECTION[2]);
                colId = cursor.getColumnIndex(PROJECTION[3]);
                colGivenName = cursor.getColumnIndex(PROJECTION[4]);
                colMiddleName = cursor.getColumnIndex(PROJECTION[5]);
                colFamilyName = cursor.getColumnIndex(PROJECTION[6]);
                colPhoneticGivenName = cursor.getColumnIndex(PROJECTION[7]);
                colPhoneticMiddleName = cursor.getColumnIndex(PROJECTION[8]);
                colPhoneticFamilyName = cursor.getColumnIndex(PROJECTION[9]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                // A RuntimeException from the cursor ends iteration as if the rows ran out. The
                // base class then closes the cursor on the null return.
                try {
                    while (cursor.moveToNext()) {
                        // Contacts outside visible groups are skipped.
                        if (cursor.getInt(colVisible) == 0) {
                            // not a contact we want to use
                            continue;
                        }
                        String lookupKey = cursor.getString(colLookupKey);
                        String displayName = cursor.getString(colName);
                        // A row needs both a display name and a lookup key to be used. Neither is
                        // stored in the word, though: only the _ID and the name parts are.
                        if (displayName == null || displayName.length() == 0
                                || lookupKey == null) {
                            // there is no name, the name has length zero, or no lookup key,
                            // so this contact is useless to us
                            continue;
                        }

                        Data.Dictionary data = new Data.Dictionary();
                        int uniqueId = cursor.getInt(colId);

                        String givenName = cursor.getString(colGivenName);
                        String middleName = cursor.getString(colMiddleName);
                        String familyName = cursor.getString(colFamilyName);
                        String phoneticGivenName = cursor.getString(colPhoneticGivenName);
                        String phoneticMiddleName = cursor.getString(colPhoneticMiddleName);
                        String phoneticFamilyName = cursor.getString(colPhoneticFamilyName);

                        // Each phonetic part falls back to its written part when missing or empty.
                        // For example, given name "Ann" with no phonetic given name gives fnp
                        // "Ann".
                        if (phoneticGivenName == null || phoneticGivenName.length() == 0) {
                            phoneticGivenName = givenName;
                        }
                        if (phoneticMiddleName == null || phoneticMiddleName.length() == 0) {
                            phoneticMiddleName = middleName;
                        }
                        if (phoneticFamilyName == null || phoneticFamilyName.length() == 0) {
                            phoneticFamilyName = familyName;
                        }

                        // A key is only written for a non-empty value, so a contact may have any
                        // subset of fn, fnp, ln, lnp, mn, mnp. It may even have none of them.
                        if (givenName != null && givenName.length() > 0) {
                            data.put("fn", givenName);
                        }
                        if (phoneticGivenName != null && phoneticGivenName.length() > 0) {
                            data.put("fnp", phoneticGivenName);
                        }
                        if (familyName != null && familyName.length() > 0) {
                            data.put("ln", familyName);
                        }
                        if (phoneticFamilyName != null && phoneticFamilyName.length() > 0) {
                            data.put("lnp", phoneticFamilyName);
                        }
                        if (middleName != null && middleName.length() > 0) {
                            data.put("mn", middleName);
                        }
                        if (phoneticMiddleName != null && phoneticMiddleName.length() > 0) {
                            data.put("mnp", phoneticMiddleName);
                        }
                        // The contact _ID is the word id. It comes back as at most one word per
                        // structured-name row.
                        return new WordAction(new Word(uniqueId, data), true);
                    }
                } catch (RuntimeException e) {
                    // ignore, return null
                }

                // iterator is exhausted
                return null;
            }
        };
    }

}

package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * The ContactManager is responsible for generating the words used to populate the contents of all the contact related dlg slots
 * for Dragon Mobile Assistant's grammar.
 */
public class ContactManager extends UriContentManager {

    private static final Uri URI = ContactsContract.Data.CONTENT_URI;

    /**
     * init reads these columns by position, using indices 0 to 5. Reordering this array changes
     * which column each field refers to.
     */
    private static final String[] PROJECTION = new String[] { ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.IN_VISIBLE_GROUP, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME};

    /**
     * Constructor
     * 
     * @param fileName The file name to store the data for the content manager in.
     * @param fileManager The file manager to use for storing the data for the content manager.
     * @param context The context associated with this manager.
     */
    public ContactManager(final String fileName, final FileManager fileManager, final Context context) {
        // Defaults: no forced file replace and no manual full platform update.
        this(fileName, fileManager, false, false, context);
    }

    /**
     * Constructor
     * 
     * @param fileName The file name to store the data for the content manager in.
     * @param fileManager The file manager to use for storing the data for the content manager.
     * @param manualPlatformFullUpdate If true, the manager will rebuild its cache from the whole contents provided by the
     *        platform. Otherwise, it will add to its cache anything provided in a call to setContents.
     * @param context The context associated with this manager.
     */
    public ContactManager(final String fileName, final FileManager fileManager, boolean manualPlatformFullUpdate,
            final Context context) {
        this(fileName, fileManager, false, manualPlatformFullUpdate, context);
    }

    /**
     * Constructor
     * 
     * @param fileName The file name to store the data for the content manager in.
     * @param fileManager The file manager to use for storing the data for the content manager.
     * @param resetFile If true, a platform full update will force a file replace even if the contacts haven't changed.
     *        (Not recommended for multiUpdate).
     * @param manualPlatformFullUpdate If true, the manager will rebuild its cache from the whole contents provided by the
     *        platform. Otherwise, it will add to its cache anything provided in a call to setContents.
     * @param context The context associated with this manager.
     */
    public ContactManager(final String fileName, final FileManager fileManager, boolean resetFile,
            boolean manualPlatformFullUpdate, final Context context) {
        super(fileName, fileManager, URI, resetFile, manualPlatformFullUpdate, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // The selection keeps only structured-name data rows. This gives one name row per raw
        // contact and makes the phonetic name columns meaningful.
        return new UriPlatformFullIterator(_context, _uri, PROJECTION, ContactsContract.Data.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null, null) {

            private int colLookupKey;
            private int colName;
            private int colVisible;

            private int colGivenName;
            private int colMiddleName;
            private int colFamilyName;

            @Override
            protected void init(Cursor cursor) {
                // All indices are resolved once per cursor, in the same order as PROJECTION.
                this.colLookupKey = cursor.getColumnIndex(PROJECTION[0]);
                this.colName = cursor.getColumnIndex(PROJECTION[1]);
                this.colVisible = cursor.getColumnIndex(PROJECTION[2]);

                this.colGivenName = cursor.getColumnIndex(PROJECTION[3]);
                this.colMiddleName = cursor.getColumnIndex(PROJECTION[4]);
                this.colFamilyName = cursor.getColumnIndex(PROJECTION[5]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                WordAction retval = null;

                try {
                    while (cursor.moveToNext()) {
                        // Contacts outside any visible group are skipped.
                        if (cursor.getInt(this.colVisible) == 0) {
                            continue;
                        }

                        final String lookupKey = cursor.getString(this.colLookupKey);
                        String name = cursor.getString(this.colName);
                        // Rows with a missing or empty display name produce no word.
                        if ((name == null) || (name.length() == 0)) {
                            continue;
                        }

                        // Rows without a lookup key are also skipped.
                        if (name.equals('\0') || lookupKey == null) {
                            continue;
                        }

                        retval = new WordAction(new Word(name, this.getPhoneticName(cursor)), true);
                        break;
                    }
                } catch (final RuntimeException e) {
                    retval = null;
                }

                return retval;
            }

            // Joins the phonetic parts in family, middle, given order with no separator. For
            // example, family "Yamada" and given "Taro" give "YamadaTaro".
            private String getPhoneticName(Cursor cursor) {
                String givenName = cursor.getString(colGivenName);
                String middleName = cursor.getString(colMiddleName);
                String familyName = cursor.getString(colFamilyName);

                String result = "";
                if (familyName != null && familyName.length() != 0) {
                    result = familyName;
                }
                if (middleName != null && middleName.length() != 0) {
                    result += middleName;
                }
                if (givenName != null && givenName.length() != 0) {
                    result += givenName;
                }

                // When every part is missing or empty, null is returned so the word carries no
                // pronunciation.
                if (result.length() == 0) {
                    result = null;
                }

                return result;
            }
        };
    }

}

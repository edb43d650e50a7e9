/*
 * Turns the structured-name rows of the contacts data provider into grammar words, emitting for
 * each visible row with a lookup key up to three words: display name, given name and family name,
 * each paired with a phonetic spoken form when one is recorded. A name whose hashCode was already
 * emitted earlier in the same pass is skipped. Each word's id is a 16-bit checksum of its text,
 * tagged in the top two bits with its variant. The iterator keeps its cursor and look-ahead in
 * manager fields, so each getPlatformFullIterator call resets them.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Contact manager that provides display, given and family name variants as separate words.
 */
public class VariantContactManager extends ContentManager {
    /**
     * Values for name variants
     */
    public final static class NameVariants {
        /**
         * The variant tags occupy only the top two bits of an id: given is binary 10, display 01
         * and family 11; the low 16 bits hold the checksum from NameEntry.getUniqueId.
         */
        public static final int GIVEN_NAME = 0x80000000;
        public static final int DISPLAY_NAME = 0x40000000;
        public static final int FAMILY_NAME = 0xC0000000;
    }

    /**
     * FAMILY_NAME is 0xC0000000, both tag bits set, so masking with it strips the checksum and
     * leaves the variant tag. Example: 0x80000119 & 0xC0000000 = 0x80000000, GIVEN_NAME; an id
     * with no tag bits gives 0.
     */
    public static int getNameVariantFromId(int id){
    	return id & NameVariants.FAMILY_NAME;
    }
    
    protected final Uri _uri;
    private ContentObserver _observer;
    private final Context _context;
    /**
     * _cursor and _next hold the state of the iterator built by getPlatformFullIterator; as
     * fields, they can be reassigned from that iterator's methods.
     */
    private Cursor _cursor;
    private WordAction _next;

    /**
     * Constructor
     * 
     * @param fileName the file name used for local persistent storage
     * @param fileManager File manager instance for local persistent storage
     * @param context Context in which this is operating.
     */
    public VariantContactManager(String fileName, FileManager fileManager, Context context) {
        this(fileName, fileManager, false, false, context);
    }

    /**
     * Constructor
     * 
     * @param fileName the file name used for local persistent storage
     * @param fileManager File manager instance for local persistent storage
     * @param manualPlatformFullUpdate performFullUpdate() will be explicitly called
     * @param context Context in which this is operating
     */
    public VariantContactManager(String fileName, FileManager fileManager,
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

    public VariantContactManager(String fileName, final FileManager fileManager, boolean resetFile,
            boolean manualPlatformFullUpdate,
            Context context) {

        super(fileName, fileManager, manualPlatformFullUpdate, context);
        // Later queries use the application context, not the one passed in; initialize runs last
        // so _context and _uri are already set when it starts.
        _context = context.getApplicationContext();
        _uri = ContactsContract.Data.CONTENT_URI;
        initialize(resetFile);
    }

    @Override
    protected void watchForContentUpdates(Context context) {
        // The Handler binds to the calling thread's Looper, and only changes not caused by this
        // process trigger onContentUpdate.
        _observer = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                if (selfChange == false) {
                    onContentUpdate();
                }
            }
        };

        ContentResolver resolver = context.getContentResolver();

        // true also watches every URI below Data.CONTENT_URI.
        resolver.registerContentObserver(_uri, true, _observer);
    }

    @Override
    protected void stopWatchingForContentUpdates(Context context) {
        if (_observer != null) {
            ContentResolver resolver = context.getContentResolver();

            resolver.unregisterContentObserver(_observer);
            _observer = null;
        }
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // variants is the queue of words still to emit from the current row, refilled for each
        // row. hashes holds the hashCode of every name emitted so far in this pass, across all
        // rows and variants, so a given name shared by two contacts, or a family name equal to the
        // same contact's display name, is emitted once.
        final ArrayList<NameEntry> variants = new ArrayList<NameEntry>(3);
        final HashSet<Integer> hashes = new HashSet<Integer>();

        // Resetting the shared fields gives the new iterator a fresh start; an iterator obtained
        // earlier now reads this one's cursor.
        _cursor = null;
        _next = null;

        try {
            ContentResolver resolver = _context.getContentResolver();
            // Only rows whose MIMETYPE is the structured-name item type are returned; on an
            // exception the error is logged, _cursor stays null and the iterator is empty.
            _cursor = resolver.query(_uri,
                    new String[] {
                            ContactsContract.Contacts.IN_VISIBLE_GROUP,
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, },
                    ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                            + "'",
                    null, null);
        } catch (Exception e) {
            Logger.error(this, "Error getting cursor for URI " + _uri.toString());
        }

        return new PlatformFullIterator() {
            @Override
            public final boolean hasNext() {
                boolean hasNext = true;
                // Same look-ahead as UriPlatformFullIterator, but held in the manager's _next and
                // _cursor; the cursor is closed once getNext returns null.
                if (_next == null) {
                    _next = (_cursor == null) ? null : getNext(_cursor);
                    if (_next == null && _cursor != null) {
                        _cursor.close();
                        _cursor = null;
                    }
                    hasNext = (_next != null);
                }
                return hasNext;
            }

            @Override
            public final WordAction next() {
                WordAction next;
                if (_next != null) {
                    next = _next;
                    _next = null;
                } else {
                    next = (_cursor == null) ? null : getNext(_cursor);
                    if (next == null && _cursor != null) {
                        _cursor.close();
                        _cursor = null;
                    }
                }
                return next;
            }

            @Override
            public final void remove() {
                // do nothing, we can't remove items from the content provider here
            }

            @Override
            public final int getSize() {
                // No count is known up front because one row yields anywhere from zero to three
                // words.
                return -1;
            }

            private WordAction getNext(Cursor cursor) {
                WordAction action;
                // Entries still queued from the previous row are returned first, one per call,
                // before another row is read.
                NameEntry entry = getNextCachedEntry();
                if (entry == null) {
                    // A RuntimeException from the cursor ends the pass: getNext returns null and
                    // hasNext or next then closes the cursor.
                    try {
                        while (cursor.moveToNext()) {
                            if (cursor.getInt(_cursor
                                    .getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP)) == 0) {
                                // not a contact we want to use
                                continue;
                            }

                            String lookupKey = cursor.getString(_cursor
                                    .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                            if (lookupKey == null) {
                                // no lookup key, so this contact is useless to us
                                continue;
                            }

                            String displayName = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                            String givenName = cursor
                                    .getString(cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

                            String familyName = cursor
                                    .getString(cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                            String phoneticGivenName = cursor
                                    .getString(cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));

                            String phoneticMiddleName = cursor
                                    .getString(cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));

                            String phoneticFamilyName = cursor
                                    .getString(cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));

                            String phoneticDisplayName = getPhoneticDisplayName(phoneticGivenName,
                                    phoneticMiddleName, phoneticFamilyName);

                            // Entries are queued in order display, given, family; an empty, null
                            // or already-seen name adds nothing, and the spoken form is null when
                            // its phonetic field is empty.
                            variants.clear();
                            if (displayName != null && displayName.length() > 0
                                    && !hashes.contains(displayName.hashCode())) {
                                hashes.add(displayName.hashCode());

                                variants.add(new NameEntry(displayName,
                                        phoneticDisplayName != null && phoneticDisplayName.length() > 0 ? phoneticDisplayName
                                                : null, NameVariants.DISPLAY_NAME));
                            }

                            if (givenName != null && givenName.length() > 0
                                    && !hashes.contains(givenName.hashCode())) {
                                hashes.add(givenName.hashCode());

                                variants.add(new NameEntry(givenName,
                                        phoneticGivenName != null && phoneticGivenName.length() > 0 ? phoneticGivenName
                                                : null, NameVariants.GIVEN_NAME));

                            }

                            if (familyName != null && familyName.length() > 0
                                    && !hashes.contains(familyName.hashCode())) {
                                hashes.add(familyName.hashCode());

                                variants.add(new NameEntry(familyName,
                                        phoneticFamilyName != null && phoneticFamilyName.length() > 0 ? phoneticFamilyName
                                                : null, NameVariants.FAMILY_NAME));
                            }

                            // Only the first queued entry is returned now; the rest come out
                            // through getNextCachedEntry on later calls. A row that queued nothing
                            // falls through to the next row.
                            entry = getNextCachedEntry();
                            if (entry != null) {
                                action = new WordAction(new Word(entry.getUniqueId(),
                                        entry.surfaceForm, entry.spokenForm), true);

                                return action;
                            }
                        }
                    } catch (RuntimeException e) {
                        // ignore, return null
                    }
                } else {

                    action = new WordAction(new Word(entry.getUniqueId(), entry.surfaceForm,
                            entry.spokenForm), true);
                    return action;
                }
                // iterator is exhausted
                return null;
            }

            // Removes from the front, so entries come out in the order they were queued.
            private NameEntry getNextCachedEntry() {
                if (variants.isEmpty()) {
                    return null;
                } else {
                    return variants.remove(0);
                }
            }

            // Joins the phonetic parts in order family, middle, given with no separator, skipping
            // null or empty ones; with all three empty the result is null. Example: family "Lee",
            // no middle, given "Ann" gives "LeeAnn".
            private String getPhoneticDisplayName(String phoneticGivenName,
                    String phoneticMiddleName, String phoneticFamilyName) {
                String phoneticDisplayName = "";
                if (phoneticFamilyName != null && phoneticFamilyName.length() != 0) {
                    phoneticDisplayName = phoneticFamilyName;
                }
                if (phoneticMiddleName != null && phoneticMiddleName.length() != 0) {
                    phoneticDisplayName = phoneticDisplayName + phoneticMiddleName;
                }
                if (phoneticGivenName != null && phoneticGivenName.length() != 0) {
                    phoneticDisplayName = phoneticDisplayName + phoneticGivenName;
                }
                if (phoneticDisplayName.length() == 0) {
                    phoneticDisplayName = null;
                }
                return phoneticDisplayName;
            }
        };

    }

    /**
     * One pending word: the written name, its optional phonetic spoken form and the variant tag
     * that goes into its id.
     */
    private class NameEntry {
        final String surfaceForm;
        final String spokenForm;
        final int variant;

        NameEntry(String surfaceForm, String spokenForm, int variant) {
            super();
            this.surfaceForm = surfaceForm;
            this.spokenForm = spokenForm;
            this.variant = variant;
        }

        int getUniqueId() {
            // 16-bit checksum of both forms, tagged with the variant bits
            short retval = 0;
            // Each character is weighted by its 1-based position, and the compound += casts back
            // to short, so the sum wraps modulo 65536. Example: surface "Al" with no spoken form
            // gives 65*1 + 108*2 = 281.
            if (spokenForm != null) {
                for (int i = 0; i < spokenForm.length(); i++) {
                    retval += (short) ((i + 1) * spokenForm.charAt(i));
                }
            }
            if (surfaceForm != null) {
                for (int i = 0; i < surfaceForm.length(); i++) {
                    retval += (short) ((i + 1) * surfaceForm.charAt(i));
                }
            }

            // Masking with 0xFFFF drops the sign extension of a negative short, so bits 16 to 31
            // are clear before the variant is OR'ed in; 281 for a given name becomes 0x80000119.
            return (retval & 0xFFFF) | variant;
        }
    }

}

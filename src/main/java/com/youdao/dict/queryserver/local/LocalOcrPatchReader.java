/*
 * Looks up definitions and prefix suggestions in a dictionary stored as asset files, split by
 * direction into e2c and c2e sets. The constructor reads a header whose per-direction string lists
 * are binary-searched to pick a file number. That number names an index file of length-prefixed
 * words and a definition file of short-length-prefixed texts, whose entries correspond by
 * position. The constructor must run first because it sets the static asset manager every file
 * opener uses. All index files load into one static byte buffer, so each new IndexFile replaces
 * the previous one's bytes, and word lookups record the matched spelling in a static field.
 */
package com.youdao.dict.queryserver.local;

import android.content.res.AssetManager;

import com.youdao.dict.common.utils.Util;
import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.model.YDLocalDictEntity;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalOcrPatchReader {

    /**
     * Static, so the manager passed to the most recently constructed reader is the one used by all
     * readers and nested file classes.
     */
    public static AssetManager ASSET_MANAGER = null;

    private static final String ENCODING = "utf-8";

    // 0->e2c 1->c2e
    private static final int QUERY_TYPE_E2C = 0;
    private static final int QUERY_TYPE_C2E = 1;

    private static final String[] QUERY_TYPE_NAME = new String[]{
            "e2c_", "c2e_"
    };

    /**
     * 81920 bytes, the most of one index file that IndexFile keeps, since its shared buffer has
     * exactly this size.
     */
    private static final int MAX_LENGTH = 10 * 1024 * 8;

    private static final String HEAD_FILE = "dict.conf";

    /**
     * Holds the stored spelling of the entry last matched by either IndexFile word lookup; shared
     * by every reader and overwritten on each match.
     */
    private static String nowWord = "";

    /**
     * Spellings dropped both from definition lookups and from suggestion lists.
     */
    private static final List<String> ERR_WORDS = Arrays.asList("Vedio", "vedio");

    public static String getNowWord() {
        return nowWord;
    }

     private static int getQueryType(String word) {
        // A first char below 256 selects e2c and anything else c2e, so "apple" gives 0 and a CJK
        // word gives 1.
        return word.charAt(0) < 256 ? QUERY_TYPE_E2C : QUERY_TYPE_C2E;
    }

    // 返回0到words.length-1间的index
    // 如果不存在返回-1
    private static int doBinarySearch(String[] words, String keyword) {
        // Entries are lowercased before comparing, so the list must be sorted by its lowercase
        // form. The loop returns an exact hit early and otherwise ends on the last entry not
        // greater than keyword; e.g. {"a","f","m"} with "h": k=1 sets i=1, k=2 sets j=2, and 1 is
        // returned.
        int i = 0, j = words.length, k;

        while (i < j - 1) {
            k = (i + j) / 2;
            int t = words[k].toLowerCase().compareTo(keyword);
            if (t == 0) {
                return k;
            } else if (t < 0) {
                i = k;
            } else if (t > 0) {
                j = k;
            }
        }
        // i moves only onto entries found smaller than keyword, so only position 0 can still sort
        // above it; this rejects keywords below the first entry, e.g. "0" against {"a","f","m"}
        // gives -1.
        if (words[i].toLowerCase().compareTo(keyword) > 0) {
            return -1;
        } else {
            return i;
        }
    }

    /**
     * Concatenates path, direction prefix, id and extension; e.g. "dict/" with type 0 and id 3
     * gives "dict/e2c_3.idx" or "dict/e2c_3.def".
     */
    private static String getFileName(String path, int type, int id,
            boolean index) {
        StringBuffer b = new StringBuffer();
        if (index) {
            b.append(path).append(QUERY_TYPE_NAME[type]).append(id)
                    .append(".idx");
        } else {
            b.append(path).append(QUERY_TYPE_NAME[type]).append(id)
                    .append(".def");
        }
        return b.toString();
    }

    public int getWordSize() {
        return conf.wordNumber;
    }

    public int getC2EWordNumber() {
        return conf.c2eWordNumber;
    }

    public int getE2CWordNumber() {
        return conf.e2cWordNumber;
    }

    private String path;
    private HeaderFile conf;

    public LocalOcrPatchReader(AssetManager manager, String path)
            throws IOException {
        // Replaces the shared static manager, which the header read below already depends on.
        ASSET_MANAGER = manager;
        this.path = path;
        // Ensures the trailing separator so file names can be appended directly.
        if (!this.path.endsWith("/"))
            this.path += "/";
        conf = new HeaderFile(this.path + HEAD_FILE);
    }

    private IndexFile getIndexFile(int type, int id) throws IOException {
        return new IndexFile(path, type, id);
    }

    private DefinitionFile getDefinitionFile(int type, int id)
            throws IOException {
        return new DefinitionFile(path, type, id);
    }

    public String getDefinition(String keyword) throws IOException {
        if (ERR_WORDS.contains(keyword)) {
            return null;
        }
        // Direction comes from the keyword as typed, while the header search uses its lowercase
        // form.
        int type = getQueryType(keyword);

        int indexFileIndex = conf.getIndexNumber(type, keyword.toLowerCase());
        if (indexFileIndex != -1) {
            IndexFile indexFile = getIndexFile(type, indexFileIndex);
            // Exact case is tried first, so a differently cased entry is used only when no exact
            // one exists; e.g. with "US" and "us" both stored, the query "US" gets "US".
            int index = indexFile.getWordNumberCaseSensitive(keyword);
            if (index == -1) {
                index = indexFile.getWordNumber(keyword);
            }
            if (index != -1) {
                // Position index in the index file is the record number in the definition file
                // with the same id.
                DefinitionFile defFile = getDefinitionFile(type,
                        indexFileIndex);

                try {
                    return defFile.getDefinition(keyword, index);
                } finally {
                    defFile.close();
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    public LocalDictSuggest[] getSuggest(String originWord, int n, boolean withSetting)
            throws IOException {
        String word = originWord.toLowerCase(); // 统一转为小写后再匹配
        int type = getQueryType(word);
        // -1 means the lowercased word sorts before every header entry for its direction.
        int id = conf.getIndexNumber(type, word);

        if (id == -1) {
            return LocalDictSuggest.emptyArray(originWord);
        } else {
            IndexFile indexFile = getIndexFile(type, id);
            DefinitionFile defFile = getDefinitionFile(type, id);
            SuggestResult result;
            try {
                result = getSuggestByFileID(word, n, indexFile,
                        defFile, withSetting);
            } finally {
                defFile.close();
            }
            if (result == null)
                return LocalDictSuggest.emptyArray(originWord);
            // A scan that ran off the end of this file with slots left continues in the next file
            // of the same direction, filling the remaining n - number slots of the same array;
            // loading that index file overwrites the shared buffer, but the first results are
            // already decoded.
            if (result.continued && conf.fileExist(type, id + 1)) {
                indexFile = getIndexFile(type, id + 1);
                defFile = getDefinitionFile(type, id + 1);
                SuggestResult tmp;
                try {
                    tmp = getSuggestByFileID(word,
                            n - result.number, indexFile, defFile, withSetting);
                } finally {
                    defFile.close();
                }
                if (tmp != null) {
                    for (int i = 0; i < tmp.number; i++) {
                        result.suggest[result.number + i] = tmp.suggest[i];
                    }
                    result.number += tmp.number;
                }
            }

            // some filter
            ArrayList<LocalDictSuggest> filterResult = new ArrayList<LocalDictSuggest>();
            for (int i = 0; i < result.number; i++) {
                if (result.suggest[i] != null
                        && !ERR_WORDS.contains(result.suggest[i].word)) {
                    filterResult.add(result.suggest[i]);
                }
            }

            // 筛选后 可能存在数目为0的情况
            if (filterResult.size() == 0)
                return LocalDictSuggest.emptyArray(originWord);

            /**
             * 首位不是输入词时把原词插到最前，否则把大小写完全一致的结果换到首位
             */
            if (!filterResult.get(0).word.equalsIgnoreCase(word)) {
                // Keeps the list at n items when the typed word is prepended; e.g. n=5 with five
                // hits drops the fifth first.
                if (filterResult.size() == n) {
                    filterResult.remove(filterResult.size() - 1);
                }
                filterResult.add(0, new LocalDictSuggest(originWord, ""));
            } else {
                if (filterResult.size() > 1) {
                    // Swaps an entry spelled exactly as typed into first place.
                    for (int i = 1; i < filterResult.size(); i++) {
                        if (filterResult.get(i).word.equals(originWord)) {
                            LocalDictSuggest tmp = filterResult.get(i);
                            filterResult.set(i, filterResult.get(0));
                            filterResult.set(0, tmp);
                        }
                    }
                }
            }

            // The list is non-empty here, so toArray returns a new array sized to it.
            return filterResult.toArray(new LocalDictSuggest[1]);
        }
    }

    /**
     * number counts the filled slots of suggest; continued records that the scan reached the end
     * of the index bytes before n results.
     */
    private static class SuggestResult {
        private int number = 0;
        private LocalDictSuggest[] suggest;
        private boolean continued;
    }

    /**
     * With withSetting the byte lengths must be equal, so together with the prefix compare only
     * whole-word case-insensitive matches pass; otherwise the entry may be longer, giving prefix
     * matching. For query "app": withSetting accepts "App" only, without it "apple" too.
     */
    private boolean meetRequirement(int entryLength, int queryLength, boolean withSetting) {
        boolean result = true;
        if (withSetting) {
            if (entryLength != queryLength)
                result = false;
        } else {
            if (entryLength < queryLength)
                result = false;
        }
        return result;
    }

    private SuggestResult getSuggestByFileID(String word, int n,
            IndexFile indexFile, DefinitionFile defFile, boolean withSetting)
            throws IOException {
        byte[] buffer = new byte[1024];
        byte[] b = word.getBytes(ENCODING);
        LocalDictSuggest[] result = new LocalDictSuggest[n];
        int p = -1;
        // The definition stream advances in lockstep with the index: each entry's length short is
        // read and its body skipped, so after a match the stream sits just past that entry's
        // length.
        DataInput in = defFile.getInput();

        int j = 0;
        int m, def_len = 0;
        for (int i = 0; i < indexFile.number; i++) {
            // j is the byte offset of entry i in the shared index data: one length byte, then the
            // word's bytes.
            m = IndexFile.data[j];
            def_len = in.readShort();
            if (meetRequirement(m, b.length, withSetting)) {
                boolean ok = true;
                for (int k = 0; k < b.length; k++) {
                    // Only ASCII capitals are folded, so non-ASCII bytes must match exactly.
                    byte c1 = IndexFile.toLowcase(IndexFile.data[j + 1 + k]), c2 = IndexFile
                            .toLowcase(b[k]);
                    if (c1 != c2) {
                        ok = false;
                        break;
                    }
                }
                // Breaking before j advances and before the body is skipped leaves both cursors on
                // the first match, whose def_len the second loop reuses at q=0.
                if (ok) {
                    p = i;
                    break;
                }
            }
            j += m + 1;
            in.skipBytes(def_len);
        }
        if (p == -1) {
            return null;
        }

        int q = 0;
        int l = 0;
        // The q=0 entry is the one already matched; later entries are read and checked, so only
        // the run of matches directly after the first one is returned.
        for (; q < n && j < indexFile.realLength; q++) {
            l = IndexFile.data[j];
            if (q != 0) {
                def_len = in.readShort();
                if (!meetRequirement(l, b.length, withSetting)) {
                    break;
                }
                boolean ok = true;
                for (int k = 0; k < b.length; k++) {
                    byte c1 = IndexFile.toLowcase(IndexFile.data[j + k + 1]), c2 = IndexFile
                            .toLowcase(b[k]);
                    if (c1 != c2) {
                        ok = false;
                        break;
                    }
                }
                if (!ok)
                    // stop at the first entry that no longer matches the prefix
                    break;
            }

            result[q] = new LocalDictSuggest();
            result[q].word = new String(IndexFile.data, j + 1, l, ENCODING);
            in.readFully(buffer, 0, def_len);
            String def_str = new String(buffer, 0, def_len, ENCODING);
            // Only the first parsed translation becomes the suggestion's definition, or "" when
            // there is none.
            YDLocalDictEntity entity = Util.parseDefinition(result[q].word, def_str);
            if (entity.translations.size() > 0) {
                result[q].definition = entity.translations.get(0);
            } else {
                result[q].definition = "";
            }
            j += l + 1;
        }

        SuggestResult sresult = new SuggestResult();
        // True only when the index bytes ran out with slots left, e.g. n=10 and four matches
        // ending at realLength; a mismatch or reaching n leaves it false.
        sresult.continued = j >= indexFile.realLength && q < n ? true : false;
        sresult.suggest = result;
        sresult.number = q;

        return sresult;
    }

    public static class HeaderFile {
        public String dictName;
        public String version;
        public int wordNumber;
        public int e2cWordNumber;
        public int c2eWordNumber;
        public String author;
        public String date;
        public String description;
        public int c2eFileNumber;
        public int e2cFileNumber;
        private String[] c2eIndex;
        private String[] e2cIndex;

        public HeaderFile(String filepath) throws IOException {
            InputStream is = ASSET_MANAGER.open(filepath);
            DataInput di = new DataInputStream(is);
            read(di);
        }

        /**
         * Layout: 106 bytes of fixed-width ASCII fields (24+12+3×6+12+8+32) with the three counts
         * as decimal text, then two big-endian ints giving list sizes, then the c2e strings
         * followed by the e2c strings, each prefixed by one length byte.
         */
        private void read(DataInput in) throws IOException {
            byte[] buffer = new byte[256];
            dictName = MobileFile.readAscii(in, 24, buffer);
            version = MobileFile.readAscii(in, 12, buffer);
            wordNumber = MobileFile.readInt(in, 6, buffer);
            e2cWordNumber = MobileFile.readInt(in, 6, buffer);
            c2eWordNumber = MobileFile.readInt(in, 6, buffer);
            author = MobileFile.readAscii(in, 12, buffer);
            date = MobileFile.readAscii(in, 8, buffer);
            description = MobileFile.readAscii(in, 32, buffer);
            c2eFileNumber = in.readInt();
            e2cFileNumber = in.readInt();

            c2eIndex = new String[c2eFileNumber];
            e2cIndex = new String[e2cFileNumber];

            for (int i = 0; i < c2eFileNumber; i++) {
                c2eIndex[i] = MobileFile.readString(in, buffer);
            }
            for (int i = 0; i < e2cFileNumber; i++) {
                e2cIndex[i] = MobileFile.readString(in, buffer);
            }
        }

        public int getIndexNumber(int type, String word) {
            if (type == QUERY_TYPE_E2C) {
                return doBinarySearch(e2cIndex, word);
            } else {
                return doBinarySearch(c2eIndex, word);
            }
        }

        /**
         * An id exists when it is below the size of that direction's list; used to check for a
         * following file.
         */
        public boolean fileExist(int type, int id) {
            boolean exist = true;
            if (type == QUERY_TYPE_E2C) {
                if (e2cIndex.length <= id)
                    exist = false;
            } else {
                if (c2eIndex.length <= id)
                    exist = false;
            }
            return exist;
        }
    }

    public static class IndexFile {
        public int number;
        public int realLength;
        /**
         * Static and shared: every IndexFile constructed loads into this array, so an older
         * instance's number and realLength no longer describe its contents.
         */
        public static byte[] data = new byte[MAX_LENGTH];

        public static byte toLowcase(byte b) {
            // Folds only 'A'..'Z' (65..90), e.g. 'Q' (81) becomes 'q' (113); UTF-8 multibyte bytes
            // are negative and pass through unchanged.
            if (b < 65 || b > 90)
                return b;
            return (byte) (b - 'A' + 'a');
        }

        @SuppressWarnings("resource")
        public IndexFile(String path, int type, int id) throws IOException {
            String filePath = getFileName(path, type, id, true);
            InputStream is = ASSET_MANAGER.open(filePath);
            DataInput in = new DataInputStream(is);
            try {
                // The file starts with a 4-byte entry count; the entries after it are read
                // straight from the underlying stream, which is consistent because DataInputStream
                // does no buffering of its own.
                number = in.readInt();
                // Reads until MAX_LENGTH bytes (81920) or the end of the stream; realLength is the
                // total read and bounds the scan in getSuggestByFileID.
                realLength = 0;
                int r;
                while (realLength < MAX_LENGTH
                        && (r = is.read(data, realLength, MAX_LENGTH - realLength)) > 0) {
                    realLength += r;
                }
            } finally {
                is.close();
            }
        }
        
        /**
         * Decodes the first n entries by hopping from one length byte to the next.
         */
        public String[] getWords(int n) throws IOException {
            String[] result = new String[n];
            int j = 0, l = 0;
            for (int i = 0; i < n; i++) {
                l = data[j];
                result[i] = new String(data, j + 1, l, ENCODING);
                j += l + 1;
            }
            return result;
        }

        /**
         * Matches a whole entry case-insensitively: equal byte length, then equal bytes after
         * ASCII folding; returns the entry's position and stores its stored spelling in nowWord.
         */
        public int getWordNumber(String word) throws IOException {

            byte[] b = word.getBytes(ENCODING);
            int j = 0, k, m = 0;
            for (int i = 0; i < number; i++) {
                m = data[j];
                if (m == b.length) {
                    boolean ok = true;
                    for (k = 0; k < m; k++) {
                        byte b1 = toLowcase(data[j + 1 + k]), b2 = toLowcase(b[k]);
                        if (b1 != b2) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        nowWord = new String(data, j + 1, m, ENCODING);
                        return i;
                    }
                }
                j += m + 1;
            }
            return -1;
        }

        // 请勿删除，方便本地词典区分大小写
        public int getWordNumberCaseSensitive(String word) throws IOException {
            // Byte-for-byte variant with the same return value and nowWord update.
            byte[] b = word.getBytes(ENCODING);
            int j = 0, m = 0;
            for (int i = 0; i < number; i++) {
                m = data[j];
                if (m == b.length) {
                    boolean ok = true;
                    for (int k = 0; k < m; k++) {
                        byte b1 = data[j + 1 + k], b2 = b[k];
                        if (b1 != b2) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        nowWord = new String(data, j + 1, m, ENCODING);
                        return i;
                    }
                }
                j += m + 1;
            }
            return -1;
        }

    }

    public static class DefinitionFile extends MobileFile {
        public DefinitionFile(String path, int type, int id) throws IOException {
            // Opens the .def asset as a stream unless no asset manager is set.
            super(getFileName(path, type, id, false), ASSET_MANAGER == null);
        }

        /**
         * Records are a 2-byte big-endian length followed by that many UTF-8 bytes; records 0..n-1
         * are skipped and record n decoded, e.g. n=2 reads three lengths and skips two bodies.
         */
        public String getDefinition(String word, int n) throws IOException {

            DataInput in = getInput();
            byte[] buffer = new byte[1024];
            int m = 0;
            String result = null;
            for (int i = 0; i <= n; i++) {
                m = in.readShort();
                if (i == n) {
                    in.readFully(buffer, 0, m);
                    result = new String(buffer, 0, m, ENCODING);
                } else {
                    in.skipBytes(m);
                }
            }
            return result;
        }

    }

    private static class MobileFile {
        protected boolean inMemory;
        protected InputStream is;
        protected byte[] data = null;

        public MobileFile(String file, boolean inMemory) throws IOException {
            this.inMemory = inMemory;
            if (!inMemory) {
                this.is = ASSET_MANAGER.open(file);
            }
        }

        public void close() throws IOException {
            if (!inMemory) {
                is.close();
            }
        }

        /**
         * In stream mode each call wraps the same open stream, so reading continues from where the
         * previous wrapper stopped.
         */
        public DataInput getInput() {
            return inMemory ? new DataInputStream(new ByteArrayInputStream(data))
                    : new DataInputStream(is);
        }

        public static String readAscii(DataInput in, int n, byte[] buffer)
                throws IOException {
            // Reads exactly n bytes, so buffer must hold at least n.
            in.readFully(buffer, 0, n);

            return new String(buffer, 0, n, ENCODING);
        }

        public static int readInt(DataInput in, int n, byte[] buffer)
                throws IOException {
            String s = MobileFile.readAscii(in, n, buffer);
            // Surrounding whitespace is trimmed; any other non-digit text makes parseInt throw
            // NumberFormatException.
            return Integer.parseInt(s.trim(), 10);
        }

        public static String readString(DataInput in, byte[] buffer)
                throws IOException {
            // The length prefix is one signed byte read from the stream.
            int n = in.readByte();
            return MobileFile.readAscii(in, n, buffer);
        }

    }

}

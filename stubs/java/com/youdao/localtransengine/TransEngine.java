/*
 * Stand-in for the native offline translation engine (com.youdao.localtransengine), which can't be had.
 * A package is a folder under PathUtils.transDataPath() named after its direction (c2e, e2c, c2j, ...);
 * its table dict.txt holds one "source<TAB>target" pair a line. trans() looks the whole text up, else
 * translates it piece by piece (words, or the longest known run of characters), keeping unknown pieces.
 */
package com.youdao.localtransengine;

import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.data.LanguageSelectData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransEngine {
    /** Package folders in the order of SELECT_ARRAY[1..12]. */
    private static final String[] PKG_DIRS = {"c2e", "e2c", "c2j", "j2c", "c2k", "k2c",
            "c2f", "f2c", "c2r", "r2c", "c2s", "s2c"};
    private static final String TABLE = "dict.txt";

    public static boolean[] TRANS_PKG_EXIST_ARRAY = new boolean[PKG_DIRS.length];

    private static TransEngine instance;

    private String dataDir;
    private String pkg;
    private boolean auto;
    private String loadedPath;
    private Map<String, String> table;
    private int maxKey;

    public static synchronized TransEngine instance() {
        if (instance == null) {
            instance = new TransEngine();
        }
        return instance;
    }

    /** Sets each flag from the package folders present under the data folder. */
    public static void initTransPkgExistArray() {
        String dir = com.youdao.translator.common.utils.PathUtils.transDataPath();
        for (int i = 0; i < PKG_DIRS.length; i++) {
            TRANS_PKG_EXIST_ARRAY[i] = new File(dir, PKG_DIRS[i]).isDirectory();
        }
    }

    /** The package folder of a SELECT_ARRAY entry; null for auto or an unknown one. */
    public static String getLocalPkgDir(String selection) {
        String[] select = LanguageSelectData.SELECT_ARRAY;
        for (int i = 1; i < select.length && i <= PKG_DIRS.length; i++) {
            if (select[i].equals(selection)) {
                return PKG_DIRS[i - 1];
            }
        }
        return null;
    }

    /** Package folders present under the data folder. */
    public List<String> getInstalledOfflinePackages() {
        List<String> list = new ArrayList<String>();
        File[] files = new File(com.youdao.translator.common.utils.PathUtils.transDataPath()).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    list.add(f.getName());
                }
            }
        }
        return list;
    }

    /**
     * Loads the package of a selection: 0 ready, 1 package not installed, -1 unreadable.
     * The auto selection takes c2e for Chinese text, else e2c, once trans() sees the text.
     */
    public synchronized int init(String dataDir, String selection) {
        this.dataDir = dataDir;
        String dir = getLocalPkgDir(selection);
        auto = dir == null && LanguageSelectData.SELECT_ARRAY[0].equals(selection);
        if (dir == null) {
            if (!auto) {
                return 1;
            }
            return new File(dataDir, "c2e").isDirectory() && new File(dataDir, "e2c").isDirectory() ? 0 : 1;
        }
        return load(dir);
    }

    private int load(String dir) {
        File folder = new File(dataDir, dir);
        if (!folder.isDirectory()) {
            return 1;
        }
        if (folder.getPath().equals(loadedPath) && table != null) {
            return 0;
        }
        Map<String, String> map = new HashMap<String, String>();
        int longest = 0;
        File file = new File(folder, TABLE);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab > 0) {
                        String key = line.substring(0, tab).trim().toLowerCase();
                        map.put(key, line.substring(tab + 1).trim());
                        longest = Math.max(longest, key.length());
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return -1;
        }
        pkg = dir;
        loadedPath = folder.getPath();
        table = map;
        maxKey = longest;
        return 0;
    }

    public synchronized String trans(String text) {
        if (text == null) {
            return null;
        }
        if (auto) {
            // direction from the text
            if (load(LanguageUtils.isCnSent(text) ? "c2e" : "e2c") != 0) {
                return null;
            }
        } else if (table == null) {
            return null;
        }
        String src = text.trim();
        String whole = table.get(src.toLowerCase());
        if (whole != null) {
            return whole;
        }
        boolean fromChinese = pkg.startsWith("c");
        StringBuilder out = new StringBuilder();
        if (fromChinese) {
            int i = 0;
            while (i < src.length()) {
                int end = Math.min(src.length(), i + maxKey);
                String hit = null;
                for (; end > i; end--) {
                    hit = table.get(src.substring(i, end).toLowerCase());
                    if (hit != null) {
                        break;
                    }
                }
                if (hit != null) {
                    if (out.length() > 0 && !pkg.equals("c2j") && !pkg.equals("c2k")) {
                        out.append(' ');
                    }
                    out.append(hit);
                    i = end;
                } else {
                    out.append(src.charAt(i));
                    i++;
                }
            }
        } else {
            for (String word : src.split("\\s+")) {
                String bare = word.replaceAll("^\\p{Punct}+|\\p{Punct}+$", "");
                String hit = table.get(bare.toLowerCase());
                out.append(hit != null ? hit : word);
            }
        }
        return out.toString();
    }

    public synchronized void close() {
        auto = false;
        pkg = null;
        loadedPath = null;
        table = null;
    }
}

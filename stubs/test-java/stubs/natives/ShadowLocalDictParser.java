/*
 * Stand-in for the native dictionary parser (libdictParser) behind
 * com.youdao.dict.queryserver.local.LocalDictParser, which can't be had. Robolectric shadows its three
 * natives; the Java around them runs as written. The dictionary is the asset <dir>/yddict.idx: UTF-8
 * lines "word<TAB>interpretation", the interpretation in the form YDLocalDictEntity.parseFromRaw reads.
 */
package stubs.natives;

import android.content.res.AssetManager;

import com.youdao.dict.queryserver.local.LocalDictParser;
import com.youdao.dict.queryserver.local.SYDDictResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(LocalDictParser.class)
public class ShadowLocalDictParser {

    private static List<String[]> entries;

    @Implementation
    protected static int open(AssetManager assetManager, String indexFile, String dictAssetDir) {
        List<String[]> list = new ArrayList<String[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assetManager.open(indexFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                int tab = line.indexOf('\t');
                if (tab <= 0) {
                    return LocalDictParser.FILE_CORRUPTED;
                }
                list.add(new String[]{line.substring(0, tab), line.substring(tab + 1)});
            }
        } catch (IOException e) {
            return LocalDictParser.OPEN_FAILED;
        }
        Collections.sort(list, (a, b) -> a[0].compareToIgnoreCase(b[0]));
        entries = list;
        return LocalDictParser.OPEN_SUCCEEDED;
    }

    /** Up to nNumber entries starting with strWord (case-insensitive), in index order; null if none. */
    @Implementation
    protected static synchronized ArrayList<SYDDictResult> lookUp(String strWord, int nNumber) {
        if (entries == null || strWord == null) {
            return null;
        }
        String prefix = strWord.toLowerCase();
        ArrayList<SYDDictResult> results = new ArrayList<SYDDictResult>();
        for (String[] e : entries) {
            if (results.size() >= nNumber) {
                break;
            }
            if (e[0].toLowerCase().startsWith(prefix)) {
                results.add(new SYDDictResult(e[0], e[1]));
            }
        }
        return results.isEmpty() ? null : results;
    }

    @Implementation
    protected static void close() {
        entries = null;
    }
}

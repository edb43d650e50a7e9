package com.youdao.dict.queryserver;

import android.os.Looper;

import com.youdao.dict.model.DictRequest;
import com.youdao.dict.model.DictResponse;
import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.model.YDLocalDictEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalDictTest {

    @Test
    public void wordInTheShippedDictionaryGivesItsEntryAndOtherWordsNothing() {
        DictResponse response = QueryServerManager.getResult(new DictRequest(DictRequest.LOCAL_DICT_QUERY_TOKEN, "  hello "));
        YDLocalDictEntity hello = (YDLocalDictEntity) response.result;
        assertEquals("hello", hello.word);
        assertEquals(Arrays.asList("int. 喂；你好", "n. 招呼；问候"), hello.translations);
        assertEquals("həˈləʊ", hello.phoneticUK);
        assertEquals("həˈloʊ", hello.phoneticUS);

        // case-insensitive match, Chinese head word
        assertEquals("hello", QueryServerManager.queryLocalDict("HELLO").word);
        assertEquals(Arrays.asList("hello", "hi"), QueryServerManager.queryLocalDict("你好").translations);

        assertNull(QueryServerManager.queryLocalDict("xylophone"));
        assertNull(QueryServerManager.queryLocalDict("hel"));
    }

    @Test
    public void asyncLookupRendersOnTheMainThread() throws Exception {
        final DictResponse[] rendered = new DictResponse[1];
        QueryService.getInstance().exec(new DictRequest(DictRequest.LOCAL_DICT_QUERY_TOKEN, "world"),
                new QueryEventHandler() {
                    @Override
                    public void beforeLoading(DictRequest req) {
                    }

                    @Override
                    public void gotRenderEvent(DictRequest req, DictResponse resp) {
                        rendered[0] = resp;
                    }
                });
        for (int i = 0; i < 100 && rendered[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("n. 世界"), ((YDLocalDictEntity) rendered[0].result).translations);
    }

    @Test
    public void suggestionsAreThePrefixMatches() {
        LocalDictSuggest[] suggests = QueryServerManager.queryLocalSuggest("trans");
        assertEquals(2, suggests.length);
        assertEquals("translate", suggests[0].word);
        assertEquals("translation", suggests[1].word);
        assertNull(QueryServerManager.queryLocalSuggest("qq"));
        assertNull(QueryServerManager.queryLocalSuggest(""));
    }
}
